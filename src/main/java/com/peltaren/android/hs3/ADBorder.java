/*
 * Draws a gray rectangle of the width and height given at construction, starting at the view's
 * top-left corner.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ADBorder extends View {
	
	int width, height;
	Paint paint;
	
    public ADBorder(Context context, int w, int h, InputHandler hndl) {
    	super(context);
    	paint = new Paint();
    	width = w;
    	height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	paint.setColor(Color.GRAY);
    	paint.setStrokeWidth(3);
        // The Paint keeps its default fill style, so the whole area is painted gray and the stroke
        // width set above does not change the result.
        canvas.drawRect(0, 0, width, height, paint);
    }

}
