/*
 * Collects a handwritten signature on a touch-drawn canvas and returns it to the caller as a
 * string that BitmapUtil builds from a bitmap snapshot. onCreate creates a DrawCanvas, adds it to
 * the cansign container and wires the buttons. Register checks that something was drawn and
 * returns the image under "signimg" with RESULT_OK; clear puts in a fresh canvas; cancel and the
 * top-right button close without setting a result. DrawCanvas records each touch event as a Pen
 * point and redraws all recorded points as line segments whenever it is invalidated.
 */
package com.calnovia.mfcm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calnovia.mfcm.R;
import com.calnovia.mfcm.utils.BitmapUtil;

import java.util.ArrayList;

public class SignActivity extends AppCompatActivity {

    private static final int REG_SIGN=0x0067;

    private DrawCanvas drawCanvas;
    private Button btnReg,btnCancel,btnClear,btnRight;
    private ConstraintLayout canvasContainer;

    private Animation mAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        mAnim = AnimationUtils.loadAnimation(this, R.anim.rotate2);

        // findId must run first because it creates the drawCanvas that the next line adds.
        findId();
        canvasContainer.addView(drawCanvas);
        setOnClickListener();

        drawCanvas.changeTool(DrawCanvas.MODE_PEN);

    }

    private void findId()
    {
        canvasContainer = findViewById(R.id.cansign);

        btnReg = findViewById(R.id.btnReg);
        btnCancel = findViewById(R.id.btnCancel);
        btnClear = findViewById(R.id.btnClear);

        btnRight = findViewById(R.id.activity_pop_content_button_menu2);



        drawCanvas = new DrawCanvas(this);
    }

    private void setOnClickListener()
    {

        // isDraw becomes true in onDraw only after at least one point has been recorded, so a
        // canvas that was never touched shows the "No Draw" dialog. getCurrentCanvas draws
        // synchronously, so the snapshot reflects the current point list even though invalidate
        // only schedules a redraw.
        btnReg.setOnClickListener(( view -> {

            drawCanvas.invalidate();
            final Bitmap saveBitmap = drawCanvas.getCurrentCanvas();

            if (!drawCanvas.isDraw) {
                AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(SignActivity.this);
                alertDlgBuilder.setTitle("No Draw");
                alertDlgBuilder.setMessage("서명 후 등록해주세요.");
                alertDlgBuilder.setPositiveButton("확인", null);
                AlertDialog alertDlg = alertDlgBuilder.create();
                alertDlg.show();
            } else {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        // Uses the snapshot taken at click time, not the canvas as it is when the
                        // delayed runnable runs.
                        returnIntent.putExtra("signimg", BitmapUtil.BitmapToString(saveBitmap, 100));

                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }, 1);
            }
        } ));

        // Builds a new empty DrawCanvas through findId, adds it to the container and registers
        // every button listener again, because findId re-reads the buttons.
        btnClear.setOnClickListener(( view -> {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findId();
                    canvasContainer.addView(drawCanvas);
                    setOnClickListener();

                    drawCanvas.changeTool(DrawCanvas.MODE_PEN);
                }
            }, 1);
        }));

        // Finishes without setResult, so the caller receives RESULT_CANCELED and no "signimg"
        // extra.
        btnCancel.setOnClickListener(v -> {
            try {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1);
            } catch (Exception ex) {
                Log.d("onClick", ex.getMessage());
            }
        });

        // Same as cancel, but waits 200 ms so the rotate animation can start first.
        btnRight.setOnClickListener(v -> {
            try {
                btnRight.startAnimation(mAnim);
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            } catch (Exception ex) {
                Log.d("onClick", ex.getMessage());
            }
        });
    }

    /**
     * Keeps the whole stroke history in drawCommandList and repaints it from scratch on each
     * onDraw: white background first, then loadDrawImage if set, then the line segments.
     */
    class DrawCanvas extends View
    {
        public static final int MODE_ERASER = 0;
        public static final int MODE_PEN = 1;

        /**
         * Stroke widths in pixels that are stored into each Pen: 12 for the pen, 40 for the
         * eraser.
         */
        final int PEN_SIZE = 12;
        final int ERASER_SIZE = 40;

        ArrayList<Pen> drawCommandList;
        Bitmap loadDrawImage;

        int color;
        int size;
        Paint paint;
        public Boolean isDraw = false;

        public DrawCanvas(Context context)
        {
            super(context);
            init();
        }

        public DrawCanvas(Context context, @Nullable AttributeSet attrs)
        {
            super(context, attrs);
            init();
        }

        public DrawCanvas(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);

            init();
        }

        private void init()
        {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawCommandList = new ArrayList<>();
            loadDrawImage = null;
            // Opaque black in ARGB form, the starting pen color.
            color = 0xff000000;
            size = PEN_SIZE;
        }

        /**
         * Renders the view at its current size into a new ARGB_8888 bitmap. createBitmap throws if
         * the view has not been laid out and its width or height is still 0.
         */
        public Bitmap getCurrentCanvas() {
            Bitmap bitmap = Bitmap.createBitmap(
                    getWidth(), // Width
                    getHeight(), // Height
                    Bitmap.Config.ARGB_8888 // Config
            );
            // Draw a view on the canvas
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            return bitmap;
        }

        public Canvas getCurrentCanvas_02() {
            Bitmap bitmap = Bitmap.createBitmap(
                    getWidth(), // Width
                    getHeight(), // Height
                    Bitmap.Config.ARGB_8888 // Config
            );
            Canvas canvas = new Canvas(bitmap);
            return canvas;

        }

        /**
         * Any mode other than MODE_PEN selects the eraser, which paints opaque white over the
         * white background. The size is not set on paint here but copied into each new Pen.
         */
        private void changeTool(int toolMode)
        {
            if(toolMode == MODE_PEN)
            {
                color = 0xff000000;
                size = PEN_SIZE;
            }
            else
            {
                color = 0xffffffff;
                size = ERASER_SIZE;
            }

            paint.setColor(color);
        }

        public void Clear()
        {
            loadDrawImage.eraseColor(Color.WHITE);

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawColor(0xffffffff);

            if(loadDrawImage != null) {
                canvas.drawBitmap(loadDrawImage, 0, 0, null);
            }

            // Each MOVE point is joined to the point before it. START points draw nothing and
            // begin a new stroke. Example: START(10,10), MOVE(20,10), MOVE(20,30), START(50,50)
            // draw two segments.
            for(int i=0; i<drawCommandList.size(); i++)
            {
                isDraw = true;
                Pen pen = drawCommandList.get(i);

                paint.setColor(pen.color);
                paint.setStrokeWidth(pen.size);

                if(pen.isMove()) {
                    Pen before = drawCommandList.get(i - 1);
                    canvas.drawLine(before.x, before.y, pen.x, pen.y, paint);
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Only ACTION_DOWN starts a stroke. Every other action, including ACTION_UP, is
            // recorded as a MOVE point, so lifting the finger adds a final point where it left the
            // screen.
            int state = event.getAction() == MotionEvent.ACTION_DOWN
                    ? Pen.STATE_START : Pen.STATE_MOVE;

            // Color and size are copied into each point, so a later tool change does not alter
            // strokes already drawn.
            drawCommandList.add(new Pen(event.getX(), event.getY(), state, color, size));

            invalidate(); // onDraw() 함수 실행
            // Returning true claims the gesture, so the view keeps receiving its move and up
            // events.
            return true;
        }
    }


    /**
     * One recorded touch sample: position, whether it starts or continues a stroke, and the color
     * and width in effect when it was made.
     */
    class Pen
    {
        public static final int STATE_START = 0;
        public static final int STATE_MOVE = 1;

        float x, y;
        int moveStatus;
        int color;
        int size;

        public Pen(float x, float y, int state, int color, int size)
        {
            this.x = x;
            this.y = y;
            this.moveStatus = state;
            this.color = color;
            this.size = size;
        }

        public boolean isMove()
        {
            return moveStatus == STATE_MOVE;
        }
    }

}
