/*
 * Extends the base activity with a splash screen and an animated image laid over it. The image is
 * sized from one bitmap's dimensions compared with the display width, then placed centred at the
 * bottom of the screen. The image is added only when a splash dialog exists, while the animation
 * starts in every case.
 */
package com.syroro.mobilem8.nativeapp.bk;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syroro.mobilem8.nativeapp.BaseNativeMobileApp;

public class BKNativeMobileApp extends BaseNativeMobileApp {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //bk splash screen config
        super.setIntegerProperty("splashscreen", R.drawable.splash);
        // The splash resource is set beforehand so it is already in place when the base onCreate
        // loads the start page.
        super.onCreate(savedInstanceState);
        // animated image shown on top of the splash screen
        ImageView splashImageView = new ImageView(this);
        // This bitmap is used only to measure the size; the shown frames come from the flag
        // background.
        BitmapDrawable bitMapdrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.frame1);
        splashImageView.setBackgroundResource(R.drawable.flag);
        // The cast requires the flag resource to produce an AnimationDrawable when used as a
        // background.
        AnimationDrawable frameAnimation = (AnimationDrawable) splashImageView.getBackground();
        Display display = getWindowManager().getDefaultDisplay();
        int width = bitMapdrawable.getIntrinsicWidth();
        int height = bitMapdrawable.getIntrinsicHeight();

        //image dimensions take precedence
        if (display.getWidth() < bitMapdrawable.getIntrinsicWidth() && bitMapdrawable.getMinimumWidth() < display.getWidth() ){
                width = bitMapdrawable.getIntrinsicWidth()/2;
                height = bitMapdrawable.getIntrinsicHeight()/2;
        } else if (bitMapdrawable.getMinimumWidth() > display.getWidth()){
            System.out.println("on else with values "+bitMapdrawable.getMinimumWidth()+";"+bitMapdrawable.getIntrinsicWidth()+";"+display.getWidth()+";"+bitMapdrawable.getIntrinsicHeight()+";"+bitMapdrawable.getMinimumHeight());
            // The image is scaled to the display width. With a display 480 wide, a minimum width
            // of 960 and an intrinsic height of 400, the rate is 2.0, so the height becomes 200.
            width = display.getWidth();
            float rate = (float) bitMapdrawable.getMinimumWidth() / display.getWidth();
            height = (int)(bitMapdrawable.getIntrinsicHeight()/rate);
        }

        // centered horizontally, anchored to the bottom of the screen
        int x = display.getWidth()/2 - width/2;
        // Continuing that example, x = 240 - 240 = 0, and on an 800-high display y = 600.
        int y = display.getHeight() - height ;
        splashImageView.setX(x);
        splashImageView.setY(y);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,height);
        if (splashDialog!=null){
           splashDialog.addContentView(splashImageView,params);
        }
        frameAnimation.start();
    }

}
