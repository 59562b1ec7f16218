/*
 * Success screen that counts down from 5 and then opens MainActivity. A Timer fires every second
 * on its own thread and only posts message 1 to a Handler, which updates the view on the thread
 * that created it. The handler shows the count, lowers it, and at zero cancels the timer, opens
 * MainActivity and finishes. The fast-back link and toBack cancel the timer and leave at once.
 */
package com.dalrorex.book.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dalrorex.book.R;
import com.dalrorex.book.common.AbstractActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @类名：SuccessActivity<br>
 * @功能描述：操作成功<br>
 *        <p>
 */
@SuppressLint("HandlerLeak")
public class SuccessActivity extends AbstractActivity
{
	// 时间<br>
	private int time;

	//定时器
	private Timer timer;

	private TextView tvTime, tvMessage, tvFastBacK;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		setTopTitle("操作成功", null);
		tvTime = (TextView) findView(R.id.tvTime);
		tvMessage = (TextView) findView(R.id.tvMessage);
		tvFastBacK = (TextView) findView(R.id.tvFastBacK);
		tvMessage.setText("密码修改成功，5s后跳转到设置界面！");
		tvFastBacK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				timer.cancel();
				jump(MainActivity.class, null, null, null, null);
				finish();
			}
		});
		// With delay 0 and period 1000 the ticks show 5, 4, 3, 2, 1; the fifth tick, about 4 s in,
		// brings time to 0 and leaves.
		time = 5;
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// A TimerTask runs off the UI thread, so it only sends a message and leaves the
				// view change to the handler.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 0L, 1000L);
	}

	/**
	 * Created in a field initializer, so this Handler is bound to the looper of the thread that
	 * builds the activity.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 此处可以更新UI
			if (msg.what == 1)
			{
				// Post-decrement shows the current value first; for example it shows 1, then time
				// becomes 0 and the screen is left.
				tvTime.setText(Integer.toString(time--));
				if (time <= 0)
				{
					timer.cancel();
					timer = null;
					jump(MainActivity.class, null, null, null, null);
					finish();
				}
			}
		}
	};

	/**
	 * Overrides the base back action so that it also stops the countdown and opens MainActivity.
	 */
	@Override
	public void toBack(View v)
	{
		timer.cancel();
		jump(MainActivity.class, null, null, null, null);
		finish();
	}
}
