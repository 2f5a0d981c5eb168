/*
 * Keeps mCurrent as the one value that callers read. A tap on a button steps once. A long press
 * sets mRepeatStep and starts mRepeater on the main-thread Handler, which keeps stepping until the
 * touch listener sees the finger lift. Each setCurrent rewrites the text and each text change
 * passes through the watcher, so both typed and stepped values end up in mCurrent.
 */
package com.cat.swiss_army_knifer;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * One number between a minimum and a maximum: a button up, the number in an editable field, a
 * button down. The buttons step round within the range and repeat every mSpeed ms while held; a
 * typed number counts when it lies in the range.
 */
public class MyNumberPicker extends LinearLayout
{
    private final EditText mText;
    private final Handler mHandler = new Handler();
    private int mStart = 0;
    private int mEnd = 99;
    private int mCurrent;
    private long mSpeed = 300;
    // +1 or -1 while a button is held down, 0 otherwise
    private int mRepeatStep;

    /**
     * Steps first and then reposts itself mSpeed ms later. Once mRepeatStep is 0, the next run
     * neither steps nor reposts, which ends the chain.
     */
    private final Runnable mRepeater = new Runnable()
    {
        public void run()
        {
            if (mRepeatStep != 0)
            {
                step(mRepeatStep);
                mHandler.postDelayed(this, mSpeed);
            }
        }
    };

    public MyNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        addView(makeButton(context, "+", 1));
        mText = new EditText(context);
        mText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mText.setGravity(Gravity.CENTER);
        mText.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Also runs for text written by setCurrent, which parses back to the same value.
            // Out-of-range or empty input leaves mCurrent at the last valid value while the field
            // shows what was typed, so getCurrent can differ from the text.
            public void afterTextChanged(Editable s)
            {
                try
                {
                    int n = Integer.parseInt(s.toString());
                    if (n >= mStart && n <= mEnd)
                        mCurrent = n;
                }
                catch (NumberFormatException e)
                {
                    // not a number: the current value stays
                }
            }
        });
        addView(mText);
        addView(makeButton(context, "-", -1));
        // Runs after the watcher is attached, so the field starts at the start value padded to two
        // digits: "00" by default.
        setCurrent(mStart);
    }

    private Button makeButton(Context context, String label, final int direction)
    {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                step(direction);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long press, so lifting the finger does not also fire
                // onClick and add an extra step.
                mRepeatStep = direction;
                mHandler.post(mRepeater);
                return true;
            }
        });
        button.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    mRepeatStep = 0;
                // Returns false so that the button still receives the events and can detect both
                // the click and the long press.
                return false;
            }
        });
        return button;
    }

    /**
     * Wraps at both ends. With a range of 0 to 59, stepping up from 59 gives 0 and stepping down
     * from 0 gives 59. The step starts from mCurrent, which may be a typed value.
     */
    private void step(int direction)
    {
        int n = mCurrent + direction;
        if (n > mEnd)
            n = mStart;
        else if (n < mStart)
            n = mEnd;
        setCurrent(n);
    }

    /**
     * Only stores the bounds: the current value and its text stay as they are until the next
     * setCurrent or step.
     */
    public void setRange(int start, int end)
    {
        mStart = start;
        mEnd = end;
    }

    public void setCurrent(int current)
    {
        mCurrent = current;
        // %02d pads to at least two digits: 7 shows as "07", 123 as "123".
        mText.setText(String.format("%02d", current));
    }

    public int getCurrent()
    {
        return mCurrent;
    }

    public void setSpeed(long speed)
    {
        mSpeed = speed;
    }

    public void setEditTextFocus()
    {
        mText.requestFocus();
    }
}
