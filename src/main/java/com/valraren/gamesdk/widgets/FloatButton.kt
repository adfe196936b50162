/*
 * Shows a draggable button as a window overlay above the activity and manages where it sits and
 * how opaque it is. The constructor builds the layout parameters, inflates the image, converts the
 * button size from dp to pixels, adds the view to the window manager and then attaches the touch
 * and click handlers. A tap moves the button to the top centre and passes the click to the
 * ChatHeadListener. A drag moves the button with the finger and pulls it back if it ends off
 * screen. Each release starts a five-second timer that halves the image's opacity, then a
 * three-second timer that snaps the button half off the nearest edge.
 */
package com.valraren.gamesdk.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

@SuppressLint("NewApi")
class FloatButton(activity:Activity): FrameLayout(activity){

    var isDestroyView = false
    var onChatHeadListener: ChatHeadListener? = null
    /**
     * Holds dp at first; the constructor rescales it in place to pixels, so every later read is in
     * pixels.
     */
    var buttonSize = 50

    var displayMetrics: DisplayMetrics? = null
    /**
     * Refers to this view itself; cleanResources sets it to null once the view is removed.
     */
    var chatHeadView:FloatButton? = this
    var windowManager:WindowManager? = null

    lateinit var params: WindowManager.LayoutParams
    lateinit var chatheadImageView: ImageView
    var density = 0f

    lateinit var threeTimer:CountDownTimer
    lateinit var fiveTimer:CountDownTimer

    interface ChatHeadListener {
        fun onClick(button: FloatButton?)
    }

    init {
        this.windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        this.params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)

        // An application window of the activity: it needs no overlay permission.
        this.params.type = WindowManager.LayoutParams.TYPE_APPLICATION

        this.params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        this.params.gravity = Gravity.TOP or Gravity.LEFT
        this.params.x = 0
        this.params.y = 150


        (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.float_button_layout, this, true)
        this.chatheadImageView = findViewById(R.id.chathead_imageview)
        alpha = this.chatheadImageView.alpha

        this.chatheadImageView.setImageResource(R.drawable.ic_profile)

        var padding = Utils.convertDPToPixels(activity, 4)
        this.chatheadImageView.setPadding(padding, padding, padding, padding)

        this.chatheadImageView.scaleType = ImageView.ScaleType.FIT_XY
        this.density = activity.resources.displayMetrics.density
        // 50 dp at density 3.0 becomes 150 px; toInt truncates, so density 2.75 gives 137, not
        // 137.5.
        this.buttonSize = (this.buttonSize * this.density).toInt()

        // Second idle stage, started only from fiveTimer's onFinish; its ticks do nothing.
        threeTimer = object : CountDownTimer(3000, 1000)  {
            override fun onTick(p0: Long) {
            }

            override fun onFinish() {
                this@FloatButton.setPositionToEdge()
            }
        }
        // Started on every finger release. When it ends, the image fades to half the container
        // alpha and the three-second snap is queued.
        fiveTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(p0: Long) {
            }

            override fun onFinish() {
                this@FloatButton.chatheadImageView.alpha = this@FloatButton.alpha / 2.0F
                this@FloatButton.invalidate()
                threeTimer.start()
            }
        }
        // The button starts faded, as if it were already idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.chatheadImageView.alpha = this.alpha / 2.0F

        // The view is added only after params is fully set up, and the listeners are attached
        // after that.
        this.windowManager!!.addView(this.chatHeadView, this.params)
        this.setListeners()
    }

    /**
     * Refreshes the shared DisplayMetrics on every read, so a rotation or size change shows up on
     * the next call.
     */
    val displayWidth: Int
        get() {
            if (this.displayMetrics == null) this.displayMetrics = DisplayMetrics()
            this.windowManager!!.defaultDisplay.getMetrics(displayMetrics)
            return this.displayMetrics!!.widthPixels
        }

    val displayHeight: Int
        get() {
            if (this.displayMetrics == null) this.displayMetrics = DisplayMetrics()
            this.windowManager!!.defaultDisplay.getMetrics(this.displayMetrics)
            return this.displayMetrics!!.heightPixels
        }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    fun setOnChatheadClickListener(listener: ChatHeadListener?) {
        if (listener != null) {
            this.onChatHeadListener = listener
        }
    }

    private fun setListeners() {
        this.chatheadImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (this@FloatButton.onChatHeadListener != null) {
                    onChatHeadListener!!.onClick(this@FloatButton.chatHeadView)
                }
            }
        })

        this.chatheadImageView.setOnTouchListener(object : View.OnTouchListener {

            // Finger and window positions recorded at ACTION_DOWN; every move is measured against
            // these, not against the previous event.
            private var initialTouchX = 0.0f
            private var initialTouchY = 0.0f

            private var initialX = 0
            private var initialY = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        this.initialX = this@FloatButton.params.x
                        this.initialY = this@FloatButton.params.y

                        this.initialTouchX = event.rawX
                        this.initialTouchY = event.rawY
                        // An earlier release's idle timers stop; this release restarts them.
                        this@FloatButton.fiveTimer.cancel()
                        this@FloatButton.threeTimer.cancel()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            // Touching restores full opacity until the idle timers fade it again.
                            this@FloatButton.chatheadImageView.alpha = this@FloatButton.alpha
                        this@FloatButton.invalidate()
                        // Returning true claims the gesture, so the MOVE and UP events that follow
                        // are delivered here.
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        this@FloatButton.fiveTimer.start()

                        // With a 100 by 100 image, dragging 10 px right gives 110*100-10000 =
                        // 1000, which is still a click, while 11 px gives 1100 and counts as a
                        // move. Opposite deltas can cancel: +10 and -10 give 9900, a difference of
                        // only 100.
                        var width = this@FloatButton.chatheadImageView.width
                        val height = this@FloatButton.chatheadImageView.height

                        // A drag counts as a move only if the swept area changed noticeably; otherwise it is a click
                        if (Math.abs((width + (event.rawX - this.initialTouchX).toInt()) *
                                        (height + (event.rawY - this.initialTouchY).toInt())
                                        - width * height) > 1000) {

                            // A finished drag that leaves the button past the screen bounds, with
                            // up to half the button allowed off the right or bottom, is pulled
                            // back by alignView.
                            if (this@FloatButton.params.x < 0 || params.x > displayWidth - buttonSize / 2
                                    || params.y < 0 || params.y > displayHeight - buttonSize / 2) {
                                this@FloatButton.alignView()
                            }
                            return true
                        }
                        // A click first jumps to the top centre, then performClick fires the click
                        // listener set above.
                        this@FloatButton.moveToTop()
                        v.performClick()

                        return false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Raw coordinates are screen-relative, so they stay stable while the
                        // window under the finger moves.
                        this@FloatButton.params.x = this.initialX + (event.rawX - this.initialTouchX).toInt()
                        this@FloatButton.params.y = this.initialY + (event.rawY - this.initialTouchY).toInt()

                        // A failed layout update is swallowed; params keeps the new values and the
                        // window stays where it was until the next update.
                        try {
                            windowManager!!.updateViewLayout(this@FloatButton.chatHeadView, this@FloatButton.params)
                        } catch (e: Exception) {
                        }

                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Finds the quadrant from the centre lines, compares the distances to that quadrant's two
     * edges and pushes the button half past the nearer one. Example on a 1080 by 1920 screen with
     * a 150 px button: x=100, y=300 is top-left, and x is not greater than y, so x becomes -75 and
     * the button hangs half off the left edge.
     */
    fun setPositionToEdge() {
        if (params.x < displayWidth / 2) {
            if (params.y < displayHeight / 2) {
                if (this.params.x > this.params.y) {
                    this.params.y = -this.buttonSize / 2
                } else {
                    this.params.x = -this.buttonSize / 2
                }
            } else if (this.params.y >= this.displayHeight / 2) {
                if (this.params.x > this.displayHeight - this.params.y) {
                    this.params.y = this.displayHeight - this.buttonSize / 2
                } else {
                    this.params.x = -this.buttonSize / 2
                }
            }
        } else if (this.params.x >= this.displayWidth / 2) {
            if (this.params.y < this.displayHeight / 2) {
                if (this.displayWidth - this.params.x > this.params.y) {
                    this.params.y = -this.buttonSize / 2
                } else {
                    this.params.x = this.displayWidth - this.buttonSize / 2
                }
            } else if (this.params.y >= this.displayHeight / 2) {
                if (this.displayWidth - this.params.x > this.displayHeight - this.params.y) {
                    this.params.y = this.displayHeight - this.buttonSize / 2
                } else {
                    this.params.x = this.displayWidth - this.buttonSize / 2
                }
            }
        }
        try {
            this.windowManager!!.updateViewLayout(this.chatHeadView, this.params)
        } catch (e: Exception) {
        }
    }

    /**
     * Clamps each axis on its own so that at most half the button lies off any side. With width
     * 1080 and button 150, x=-200 becomes -75, and any x above 1005 becomes 1005. With height 1920,
     * any y above 1845 becomes 1845.
     */
    fun alignView() {

        if (params.x < -buttonSize / 2) {
            this.params.x = -this.buttonSize / 2
        } else if (params.x > displayWidth - buttonSize / 2) {
            this.params.x = displayWidth - this.buttonSize / 2
        }

        if (params.y < -buttonSize / 2) {
            this.params.y = -this.buttonSize / 2
        } else if (params.y > displayHeight - buttonSize / 2) {
            this.params.y = displayHeight - this.buttonSize / 2
        }
        try {
            this.windowManager!!.updateViewLayout(this.chatHeadView, this.params)
        } catch (e: Exception) {
        }
    }

    /**
     * Restores full opacity and centres the button horizontally at y 0; with width 1080 and button
     * 150, x becomes 465.
     */
    fun moveToTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this@FloatButton.chatheadImageView.alpha = this@FloatButton.alpha
        }
        this@FloatButton.invalidate()
        params.x = (displayWidth - buttonSize) / 2
        params.y = 0
        try {
            windowManager!!.updateViewLayout(this@FloatButton.chatHeadView, params)
        }
        catch (ex: Exception) { }
    }

    /**
     * Changes visibility only; the view stays attached to the window manager and keeps its params.
     */
    fun hide() {
        this.chatHeadView!!.visibility = View.GONE
    }

    fun show() {
        this.chatHeadView!!.visibility = View.VISIBLE
    }

    /**
     * Detaches the overlay and clears both references, even if removal throws, in which case the
     * error is printed. This must be the final call, because the other methods dereference these
     * fields with !! and would throw afterwards; the idle timers, whose ends call them, stop first.
     */
    fun cleanResources() {
        fiveTimer.cancel()
        threeTimer.cancel()
        if (this.windowManager != null) {
            if (this.chatHeadView != null) {
                try {
                    this.windowManager!!.removeView(this.chatHeadView)
                    Log.i("Button", "Remove button")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            this.windowManager = null
            this.chatHeadView = null
        }
    }
}
