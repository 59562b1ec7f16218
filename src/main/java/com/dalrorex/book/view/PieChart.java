/*
 * Draws a pie chart centred in the view. setData replaces the slice list and asks for a redraw.
 * onDraw sums every slice's value, then draws each slice as a filled wedge whose angle is its
 * share of 360 degrees, going clockwise.
 */
package com.dalrorex.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 饼形图：每个Map一块，"value"(float)为大小，"color"(int)为颜色
 */
public class PieChart extends View {
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChart(Context context) {
		super(context);
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = 0;
		for (Map<String, Object> map : data) {
			// Each "value" must be a Float object and each "color" an Integer, or the casts throw
			// ClassCastException.
			total += (Float) map.get("value");
		}
		float size = Math.min(getWidth(), getHeight());
		// The bounding square uses the shorter side so the pie stays round; a 400×300 view gets
		// the oval from (50,0) to (350,300).
		RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		// 从12点方向顺时针画
		float start = -90;
		for (Map<String, Object> map : data) {
			// Values 1 and 3 give a total of 4, so the first wedge sweeps 90 degrees from -90 to 0
			// and the second sweeps 270 degrees after it.
			float sweep = 360 * (Float) map.get("value") / total;
			paint.setColor((Integer) map.get("color"));
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}
}
