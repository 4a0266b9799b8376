// Stand-in for HoloGraphLibrary's BarGraph (not available here): a View drawing its bars side by
// side, each scaled to the largest, with the value string above and the name below.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {

    private ArrayList<Bar> bars = new ArrayList<Bar>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        invalidate();
    }

    public ArrayList<Bar> getBars() {
        return bars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bars.isEmpty()) return;
        float max = 0;
        for (Bar bar : bars) max = Math.max(max, bar.getValue());
        float text = paint.getTextSize();
        float slot = (float) getWidth() / bars.size();
        float bottom = getHeight() - text * 1.5f;
        float room = bottom - text * 1.5f;
        for (int i = 0; i < bars.size(); i++) {
            Bar bar = bars.get(i);
            float left = i * slot + slot / 6, right = (i + 1) * slot - slot / 6;
            float top = bottom - (max > 0 ? room * bar.getValue() / max : 0);
            paint.setColor(bar.getColor());
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setColor(Color.DKGRAY);
            float center = (left + right) / 2;
            if (bar.getValueString() != null) canvas.drawText(bar.getValueString(), center, top - text / 3, paint);
            if (bar.getName() != null) canvas.drawText(bar.getName(), center, getHeight() - text / 3, paint);
        }
    }
}
