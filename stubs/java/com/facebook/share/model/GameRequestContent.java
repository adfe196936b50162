/*
 * Stand-in for the Facebook SDK's game request content (com.facebook.share.model.GameRequestContent).
 */
package com.facebook.share.model;

public class GameRequestContent {
    private final String message;
    private final Filters filters;

    private GameRequestContent(String message, Filters filters) {
        this.message = message;
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "GameRequestContent message=" + message + " filters=" + filters;
    }

    public enum Filters {
        APP_NON_USERS
    }

    public static class Builder {
        private String message;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message, filters);
        }
    }
}
