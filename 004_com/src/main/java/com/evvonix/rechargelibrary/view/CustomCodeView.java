/*
 * Draws a four-digit verification code on a random background colour, in a different random text
 * colour, over 100 dots and 6 lines of noise drawn in the text colour. The constructor reads the
 * size attributes, picks the colours, generates the code and measures its text bounds once.
 * onMeasure and onDraw both rely on that stored Rect. A tap, or a call to refreshCode, picks new
 * colours and new digits and asks for a redraw. getCodeText returns whatever digits are currently
 * on screen.
 */
package com.evvonix.rechargelibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class CustomCodeView extends View {

    private int textColor;//验证码颜色
    private int backColor;//验证码背景
    /**
     * Holds the current code. The constructor overwrites any codeText attribute with random
     * digits, and refreshCode replaces it again.
     */
    private String mTitleText = "";
    private int mTitleTextColor;
    private int mTitleTextSize;
    private Paint mPaint;
    /**
     * Bounds of the code text at mTitleTextSize. They are filled once in the constructor and used
     * both for wrap_content sizing and for centring the text.
     */
    private Rect mBound;
    public CustomCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCodeView(Context context) {
        this(context, null);
    }

    public CustomCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute ids are resolved by name in the app's package at run time, and getIdentifier
        // returns 0 for a name that is not defined. The order of the array built below fixes which
        // index means which attribute.
        int codeTextAttr = context.getResources().getIdentifier("codeText","attr",context.getPackageName());
        int codeTextColorAttr = context.getResources().getIdentifier("codeTextColor","attr",context.getPackageName());
        int codeTextSizeAttr = context.getResources().getIdentifier("codeTextSize","attr",context.getPackageName());
        int[] styeable = {codeTextAttr, codeTextColorAttr, codeTextSizeAttr};
        // 获取自定义属性值
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
                styeable, defStyle, 0);
        // Without codeTextSize the text is 16sp.
        mTitleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources()
                .getDisplayMetrics());
        int indexCount = typeArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typeArray.getIndex(i);
            // getIndex returns the position in the styleable array, so 0 is codeText, 1 is
            // codeTextColor and 2 is codeTextSize.
            switch (attr) {
                case 0:
                    mTitleText = typeArray.getString(attr);
                    break;
                case 1:
                    mTitleTextColor = typeArray.getColor(attr, Color.BLACK);
                    break;
                case 2:
                    // Reads the size as whole pixels. The fallback repeats the 16sp default.
                    mTitleTextSize = typeArray.getDimensionPixelSize(attr, (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources()
                                    .getDisplayMetrics()));
                    break;
            }
        }
        // Every attribute is read before this point, and the TypedArray must not be used after
        // recycle.
        typeArray.recycle();
        setColor();
        // Colours are chosen before the text, and the codeText value read above is replaced here
        // by four random digits.
        mTitleText = randomText();
        // 获得绘制文本的宽和高
        mPaint = new Paint();
        mPaint.setTextSize(mTitleTextSize);
        mBound = new Rect();
        // Measured once from the first code. refreshCode does not remeasure, so later codes are
        // sized and centred with these same bounds.
        mPaint.getTextBounds(mTitleText, 0, mTitleText.length(), mBound);
        //设置点击事件
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCode();
            }
        });
    }
    /**
     * Builds four distinct digits 0-9 by drawing until the set holds four values, and duplicates
     * are discarded: draws 3,7,3,1,9 give the set {3,7,1,9}. The digits are appended in the set's
     * iteration order, not in the order they were drawn.
     */
    private String randomText(){
        Random random = new Random();
        Set<Integer> set = new HashSet<>();
        // 生成4个不重复的0-9随机数
        while (set.size() < 4) {
            int randomInt = random.nextInt(10);
            set.add(randomInt);
        }
        StringBuffer sb = new StringBuffer();
        for (Integer i : set) {
            sb.append(i + "");
        }
        return sb.toString();
    }
    /**
     * 当宽度为wrap_content时为其添加最小宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height follow the same rule. EXACTLY adds padding to the given size, AT_MOST
        // uses the text bounds plus padding and ignores the limit, and UNSPECIFIED leaves the
        // dimension at 0. For example, AT_MOST with text 60px wide and 10px padding on each side
        // gives a width of 80.
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = 0;
        switch (widthSpecMode) {
            case MeasureSpec.EXACTLY:
                width = getPaddingLeft() + getPaddingRight() + widthSpecSize;
                break;
            case MeasureSpec.AT_MOST:
                width = getPaddingLeft() + getPaddingRight() + mBound.width();
                break;
        }
        int height = 0;
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY:
                height = getPaddingTop() + getPaddingBottom() + heightSpecSize;
                break;
            case MeasureSpec.AT_MOST:
                height = getPaddingTop() + getPaddingBottom() + mBound.height();
                break;
        }
        setMeasuredDimension(width, height);
    }
    /**
     * Returns the digits currently drawn. The value changes after every tap or refreshCode call.
     */
    public String getCodeText(){
        return mTitleText;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        // 绘制背景
        mPaint.setColor(backColor);
        // Fills the whole measured area with the background colour first, so the text and the
        // noise sit on top of it.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
        // 绘制验证码
        mPaint.setColor(textColor);
        // Centres the text with the stored bounds: in a 200px wide view with 60px wide text, x is
        // 100 - 30 = 70. y is the baseline, half the text height below the vertical centre.
        canvas.drawText(mTitleText, getWidth() / 2 - mBound.width() / 2,
                getHeight() / 2 + mBound.height() / 2, mPaint);

        // 绘制100个干扰点
        for (int i = 0; i < 100; i++) {
            int tempCheckNum[] = getPoint(height, width);
            // Each dot is a radius-2 circle at a random point. The paint still holds textColor, so
            // the noise matches the text.
            canvas.drawCircle(tempCheckNum[0], tempCheckNum[1], 2, mPaint);
        }

        // 绘制6条干扰线
        for (int i = 0; i < 6; i++) {
            int tempCheckNum[] = getLine(height, width);
            // Each of the six lines joins two independent random points inside the view.
            canvas.drawLine(tempCheckNum[0], tempCheckNum[1], tempCheckNum[2], tempCheckNum[3], mPaint);
        }
    }
    /**
     * 获得干扰点
     */
    private static int[] getPoint(int height, int width) {
        int[] tempCheckNum = new int[4];
        // 坐标值
        tempCheckNum[0] = (int) (Math.random() * width);
        tempCheckNum[1] = (int) (Math.random() * height);
        return tempCheckNum;
    }
    /**
     * 获得干扰线
     */
    private static int[] getLine(int height, int width) {
        int[] tempCheckNum = new int[4];
        // Slots 0 and 1 hold the start point and slots 2 and 3 the end point, matching the
        // drawLine argument order.
        for (int i = 0; i < 4; i += 2) {
            tempCheckNum[i] = (int) (Math.random() * width);
            tempCheckNum[i + 1] = (int) (Math.random() * height);
        }
        return tempCheckNum;
    }
    // 防止获得到的数值过小在页面中显示不全而添加的方法
    private static int getPosition(int height) {
        int tempPosition = (int) (Math.random() * height);
        if (tempPosition < 20) {
            tempPosition += 40;
        }
        return tempPosition;
    }
    /**
     * 获得颜色
     */

    private static int getColor() {
        int []arrayColor=new int[]{Color.BLACK,Color.DKGRAY,Color.GRAY,Color.LTGRAY,Color.WHITE,Color.RED,
                Color.GREEN,Color.BLUE,Color.YELLOW,Color.CYAN,Color.MAGENTA,Color.TRANSPARENT};
        // Math.random() lies in [0,1), so the expression lies in (1, 11] and the cast gives 1 to
        // 10, or 11 only when random returns exactly 0. For example, 0.5 gives 6, which is
        // Color.GREEN.
        int colorNum = (int) (Math.random() * -10 + 11);
        return arrayColor[colorNum];
    }
    //设置验证码和背景颜色
    private void setColor(){
        backColor=getColor();
        textColor=getColor();
        // Redraws the text colour until it differs from the background, so the code is never drawn
        // in its fill colour. With ten colours almost always reachable, a single pass succeeds
        // nine times in ten.
        do {
            textColor=getColor();
        } while(textColor==backColor);
    }
    //验证码
    private String[] getTitleText(){
        String [] titleText=new String[4];
        titleText[0]=mTitleText.substring(0,1);
        titleText[1]=mTitleText.substring(1,2);
        titleText[2]=mTitleText.substring(2,3);
        titleText[3]=mTitleText.substring(3,4);
        return titleText;
    }
    //重新设置验证码和背景颜色
    public void  refreshCode(){
        // New colours and a new code, then postInvalidate schedules onDraw. postInvalidate may
        // also be called from a thread other than the UI thread.
        setColor();
        mTitleText=randomText();
        postInvalidate();
    }
}
