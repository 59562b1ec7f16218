/*
 * Builds the home screen that compares the stored budget with recorded spending and charts
 * spending by type. onCreateView inflates the layout and wires the title-bar and record buttons.
 * onStartAfter runs on each start and after a new budget is saved. It reads the totalMoney setting
 * and the RecordService totals, prints budget, spending and balance, and calls setChart to rebuild
 * the pie chart, percentage labels and histogram. The budget dialog is built on each tap of the
 * back-position button, and its confirm handler writes the new value back through JdbcUtil.
 */
package com.dalrorex.book.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.activity.AccountsDetailActivity;
import com.dalrorex.book.activity.RecordOperateActivity;
import com.dalrorex.book.common.TckUtil;
import com.dalrorex.book.service.RecordService;
import com.dalrorex.book.view.PieChart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;

/**
 * 首页
 * 
 */
@SuppressLint("InflateParams")
public class HomeFragment extends AbstractFragment {
	/**
	 * The three colors are indexed in step with RecordService.TYPES and pieLables; setChart reads
	 * all three arrays at the same index for every entry of getTypeTotal.
	 */
	private int[] chartColors;
	private Dialog dialog;
	private EditText etMoney;
	private TextView[] pieLables;
	private LinearLayout piechart;
	private ImageView imgHistogram;
	private ToolUtil util = ToolUtil.get();
	/**
	 * pieData and histData hold the same map objects, and setChart clears and refills both on
	 * every refresh.
	 */
	private List<Map<String, Object>> pieData = new ArrayList<Map<String, Object>>(), histData = new ArrayList<Map<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 饼形图表颜色
		this.chartColors = new int[] { this.getResources().getColor(R.color.C33cc33), this.getResources().getColor(R.color.Cf8aa02), this.getResources().getColor(R.color.C5392ef) };
		view = inflater.inflate(R.layout.fragment_home, container, false);
		((TextView) view.findViewById(R.id.tvBack)).setText("预算");
		((TextView) view.findViewById(R.id.tvTitle)).setText("家装记账本");
		((TextView) view.findViewById(R.id.tvRight)).setText("明细");
		// 绑定事件
		view.findViewById(R.id.tvBack).setOnClickListener(this);
		view.findViewById(R.id.tvRight).setOnClickListener(this);
		this.piechart = (LinearLayout) view.findViewById(R.id.piechart);
		this.imgHistogram = (ImageView) view.findViewById(R.id.imgHistogram);
		this.pieLables = new TextView[] { (TextView) view.findViewById(R.id.tvMaterial), (TextView) view.findViewById(R.id.tvArtificial), (TextView) view.findViewById(R.id.tvAssist) };
		view.findViewById(R.id.btnRecord).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.onStartAfter();
	}

	@Override
	public void onStartAfter() {
		// 预算
		BigDecimal total = new BigDecimal(JdbcUtil.get().getSetting("totalMoney"));
		((TextView) view.findViewById(R.id.tvTotal)).setText("总预算：" + TckUtil.format.format(total) + "元");
		// 总支出
		BigDecimal typeTotal = RecordService.get().getTotal();
		((TextView) view.findViewById(R.id.tvExpend)).setText("总支出：" + TckUtil.format.format(typeTotal) + "元");
		// 结余或超支
		BigDecimal diff = total.subtract(typeTotal), newDiff = diff.doubleValue() >= 0 ? diff : BigDecimal.valueOf(-diff.doubleValue());
		TextView tvSurplus = (TextView) view.findViewById(R.id.tvSurplus);
		tvSurplus.setText((diff.doubleValue() >= 0 ? "结余" : "超支") + "：" + TckUtil.format.format(newDiff) + "元");
		tvSurplus.setTextColor(diff.doubleValue() >= 0 ? Color.parseColor("#323232") : Color.RED);
		// 设置图表
		this.setChart(RecordService.get().getTypeTotal(), typeTotal);
	}

	/**
	 * 设置图表
	 * 
	 * @param data
	 * @param total
	 */
	@SuppressWarnings("deprecation")
	private void setChart(BigDecimal[] data, BigDecimal total) {
		this.pieData.clear();
		this.histData.clear();
		String[] keys = { "title", "value", "color" };
		Map<String, Object> map;
		BigDecimal presentage;
		for (int index = 0; index < data.length; index++) {
			// 饼形、柱状图表数据
			map = util.createMap(keys, new Object[] { RecordService.TYPES[index], data[index].floatValue(), this.chartColors[index] });
			this.pieData.add(map);
			this.histData.add(map);
			// 百分比
			presentage = total.floatValue() > 0 ? data[index].divide(total, 4, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)) : BigDecimal.ZERO;
			this.pieLables[index].setText(RecordService.TYPES[index] + ":" + TckUtil.format.format(presentage) + "%");
		}
		this.piechart.removeAllViews();
		// The pie chart is only added when something has been spent; otherwise the container stays
		// empty after removeAllViews.
		if (total.floatValue() > 0) {// 收支总额大于0
			PieChart chartView = new PieChart(TckUtil.getMain());
			chartView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			chartView.setData(this.pieData);
			this.piechart.addView(chartView);
		}
		// 柱状图表数据
		int imgWidth = TckUtil.size[0].multiply(BigDecimal.valueOf(0.825)).intValue(), imgHeight = TckUtil.size[1].multiply(BigDecimal.valueOf(0.23)).intValue(), margin = TckUtil.size[0].multiply(BigDecimal.valueOf(0.12))
				.intValue();
		this.imgHistogram.setImageBitmap(TckUtil.histogram(this.histData, imgWidth, imgHeight));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, 0, margin, 0);
		// Puts the computed horizontal margin on both sides of imgArtificial.
		view.findViewById(R.id.imgArtificial).setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:// 明细按钮
			TckUtil.getMain().jump(AccountsDetailActivity.class, "主页", null, null, null);
			break;
		case R.id.tvBack:// 设置预算按钮
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
			this.etMoney = (EditText) view.findViewById(R.id.etMoney);
			String totalMoney = JdbcUtil.get().getSetting("totalMoney");
			// Only a positive numeric stored budget is prefilled; otherwise the field starts
			// empty.
			totalMoney = ToolUtil.get().isDouble(totalMoney) && Double.parseDouble(totalMoney) > 0 ? totalMoney : "";
			this.etMoney.setText(totalMoney);
			this.etMoney.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
			this.etMoney.setSelection(totalMoney.length());// 将光标追踪到内容的最后面
			// A new Dialog is built on every tap and kept in a field so that the cancel and
			// confirm handlers, which route back through this onClick, can dismiss it.
			this.dialog = new Dialog(getActivity(), R.style.dialogstyle);
			view.findViewById(R.id.btnCancel).setOnClickListener(this);
			view.findViewById(R.id.btnConfirm).setOnClickListener(this);
			this.dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.dialog.setCanceledOnTouchOutside(true); // 外部点击取消
			this.dialog.show();
			break;
		case R.id.btnRecord:// 记一笔按钮
			TckUtil.getMain().jump(RecordOperateActivity.class, "主页", null, null, null);
			break;
		case R.id.btnCancel:
			this.dialog.dismiss();
			break;
		case R.id.btnConfirm:
			// 判断是否是有效数字
			String strMoney = this.etMoney.getText().toString();
			// Rejects blank text and anything isDouble refuses with the 0.0 argument; the dialog
			// stays open so the value can be corrected.
			if (util.isBlank(strMoney) || !util.isDouble(strMoney, 0.0)) {
				TckUtil.getMain().prompt("预算金额必须是大于0的数字");
				break;
			}
			this.dialog.dismiss();
			// 保存到数据库
			JdbcUtil.get().write("totalMoney", strMoney);
			this.onStartAfter();
			break;
		default:
			break;
		}
	}

}
