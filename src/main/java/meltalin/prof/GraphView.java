/*
 * Plots the pressure readings of one streamed exchange. reset sets the top value and empties the
 * points, startAnimation puts onDraw into live mode, addPoint appends a value and asks for a
 * redraw, and stopAnimation records the end time and switches to the full summary plot. The scale,
 * points, trace and timing are static, so every instance shares them.
 */
package meltalin.prof;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends View {
    
    /**
     * This is the value drawn at the top edge; it stays 10 until the first reset.
     */
    private static int maxV = 10;
    private static List<Integer> points = new ArrayList<Integer>(20);
    private static long startTime;
    private static long stopTime;
    private static TraceManagement trace = null;
    private static boolean animationEngaged = false;

    public GraphView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
    
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
     }
     
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.DKGRAY);
     }

    /**
     * Must run before any draw during animation, because onDraw then writes to trace. haut is the
     * value drawn at the top edge; a haut of 0 is taken as 1, as drawing divides by it.
     */
    public static void reset(int haut, TraceManagement t) {
    	maxV = (haut != 0) ? haut : 1;
    	trace = t;
    	points = new ArrayList<Integer>(20);
    }
    
    public void addPoint(int y) {
    	// The list is unbounded, and each added point narrows the summary's steps, because x is
    	// scaled by the count.
    	points.add(y);
    	invalidate();
    }
    
    private int ScreenedPoint(int i) {return toScreenY(points.get(i));}
    
    /**
     * Puts 0 on the bottom edge and maxV on the top. With height 200 and maxV 100, the value 50
     * gives y 100, and values above maxV land above the view.
     */
    private int toScreenY(int y) {return getHeight() - (getHeight() * y / maxV);}
    
    /**
     * Divides the width by the point count, so the last index n-1 falls just short of the right
     * edge: with width 300 and 3 points, index 2 gives x 200.
     */
    private int toScreenX(int x) {return (getWidth() * x / points.size());}
    
    public static void startAnimation() {
    	animationEngaged = true;
    	startTime = System.currentTimeMillis();
    	stopTime = 0;
    }
    
    public static void stopAnimation() {
    	animationEngaged = false;
    	stopTime = System.currentTimeMillis();
    }

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAlpha(255);
        p.setAntiAlias(true);
        
        int n = points.size();
        
        // In live mode, each redraw draws only the newest step. That step is a vertical segment at
        // pixel x n-2, from the previous value to the newest one.
        if(animationEngaged) {
        	trace.addLine("// Raffraichissement vue pendant animation");
        	if (n == 1) {
        		canvas.drawPoint(0,ScreenedPoint(0),p);
        	} else if (n > 1) {
				canvas.drawLine(n-2,
						ScreenedPoint(n-2),
						n-2,
						ScreenedPoint(n-1),p);
        	}
        } else {
            // The summary needs at least three points, because the marker at the last value starts
            // from index n-3.
            if (n>2) {
            	int h = getHeight(); 
            	int h2 = h/2;
            	// h/33 sets the length of the tick marks and of the arrowhead strokes.
            	int h33 = h/33;
				Paint paxis = new Paint();
				paxis.setColor(Color.CYAN);
				paxis.setAlpha(255);
				paxis.setAntiAlias(true);
				Paint ptxt = new Paint();
				ptxt.setColor(Color.RED);
				ptxt.setAlpha(255);
				ptxt.setAntiAlias(true);
				// The text size follows the view height: at 400 px it is 400/20+6 = 26.
				ptxt.setTextSize((h/20)+6);
				ptxt.setTextSkewX(-0.25f);
            	// Tracé de la courbe
    			for(int i = 0 ; i<n-1 ; i++) {
    				canvas.drawLine(toScreenX(i), ScreenedPoint(i),
    								toScreenX(i+1), ScreenedPoint(i+1), p);
    				// A short cyan tick is drawn at the bottom edge after every six steps, at
    				// points 6, 12, 18 and so on.
    				if((i+1)%6 == 0) {
    					canvas.drawLine(toScreenX(i+1), h,
										toScreenX(i+1), h-(h33),
										paxis);
    				}
    			}
    			// Tracé du max
    			canvas.drawLine(toScreenX(n-3), ScreenedPoint(n-1),
								toScreenX(n-1), ScreenedPoint(n-1),
								paxis);
				ptxt.setTextAlign(Paint.Align.RIGHT);    				
				// The label shows the last point's value. It is right-aligned a little left of the
				// marker line and lowered by half the text size to sit on it.
				canvas.drawText("Max pressure = "+String.valueOf(points.get(n-1)), toScreenX(n-3)-h/24, ScreenedPoint(n-1)+(int)(ptxt.getTextSize()/2), ptxt);
    			// Tracé fin du temps
				canvas.drawLine(toScreenX(n-1), h,
								toScreenX(n-1), ScreenedPoint(n-1),
								paxis);
				// Tracé de l'axe temporel
				canvas.drawLine(0, h2,
								toScreenX(n-1), h2,
								paxis);
				// Flèches aux deux bouts de l'axe temporel
				// puis durée effective du tracé
				canvas.drawLine(0, h2, h33, h2+h33, paxis);
				// These four strokes draw arrowheads at both ends of the middle axis, which runs
				// from x 0 to the last point.
				canvas.drawLine(0, h2, h33, h2-h33, paxis);
				canvas.drawLine(toScreenX(n-1), h2, toScreenX(n-1)-h33, h2+h33, paxis);
				canvas.drawLine(toScreenX(n-1), h2, toScreenX(n-1)-h33, h2-h33, paxis);
				ptxt.setTextAlign(Paint.Align.CENTER);
				// Shows the milliseconds between startAnimation and stopAnimation, centred just
				// above the middle axis.
				canvas.drawText("Duration = "+(stopTime-startTime)+"ms", getWidth()/2, h2-h/50 , ptxt);
            }// End if (n>2)
        }
    }
}
