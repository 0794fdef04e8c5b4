/*
 * Exchanges coins for phone credit. The "fee" extra picks the note text. Confirm normalises the
 * typed number with PhoneUtil and posts phone and fee to /ticket/exchange. The status listener
 * turns server statuses "0" to "3" into handler messages; each of these shows a toast and
 * finishes, and status 1 also returns the fee to the caller.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableBiMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.listener.HttpStatusListener;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.PhoneUtil;
import com.selbenia.bb.utils.TextViewFormat;

import java.util.ArrayList;
import java.util.List;

public class ExchangeSubmitActivity extends BaseActivity {

	private ImageView back;
	private TextView confirm;
	private TextView note;
	private EditText phone;

	private int fee;

	private Context context;
	private HttpRequest httpRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_submit);

		context = this;
		httpRequest = new HttpRequest(this);

		// Defaults to 0. Only 100 selects the 10000-coin text, and every other value shows the
		// 5000-coin, 50 text, while the value sent to the server is this extra itself.
		fee = getIntent().getIntExtra("fee", 0);

		back = (ImageView) findViewById(R.id.back);
		note = (TextView) findViewById(R.id.note);
		phone = (EditText) findViewById(R.id.phone);
		confirm = (TextView) findViewById(R.id.confirm);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String message = null;

		List<String> targets = new ArrayList<String>();
		List<Integer> styles = new ArrayList<Integer>();

		if (fee == 100) {
			message = "您将以 10000 金币兑换 100 元话费";
			targets.add("10000");
			targets.add("100");
		} else {
			message = "您将以 5000 金币兑换 50 元话费";
			targets.add("5000");
			targets.add("50");
		}

		// One style per highlighted target, in the same order as targets.
		styles.add(R.style.PriceInExchange);
		styles.add(R.style.PriceInExchange);
		SpannableStringBuilder builder = new TextViewFormat(context, message,
				targets, styles).getResult();
		note.setText(builder);

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String destphone = phone.getText().toString().trim();
				destphone = PhoneUtil.convert(destphone);
				// PhoneUtil.convert returning null means the input was rejected, so nothing is
				// sent.
				if (destphone == null) {
					showToast("请输入正确的手机号", context);
				} else {
					httpRequest.post(
							App.HTTP_HOST + "/ticket/exchange",
							ImmutableBiMap.of("phone", destphone, "fee", fee),
							new ObjectListener<Void>() {
								// The response body is ignored; the outcome is read only from the
								// status.
								@Override
								public void onResponse(Void response) {

								}
							}, new HttpStatusListener() {
								@Override
								public void onResponse(String status) {
									// Any status other than "0" to "3" sends no message, so the
									// screen stays open.
									if (status.equals("0")) {
										handler.obtainMessage(0).sendToTarget();
									} else if (status.equals("1")) {
										handler.obtainMessage(1).sendToTarget();
									} else if (status.equals("2")) {
										handler.obtainMessage(2).sendToTarget();
									} else if (status.equals("3")) {
										handler.obtainMessage(3).sendToTarget();
									}
								}
							});
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Created on the UI thread, so the toasts, setResult and finish run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(context, "兑换失败", Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show();

				Intent data = new Intent();
				data.putExtra("price", fee);
				// Result code 2 with a "price" extra equal to fee lets the caller learn what was
				// exchanged.
				setResult(2, data);

				finish();
			} else if (msg.what == 2) {
				Toast.makeText(context, "余额不足", Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 3) {
				Toast.makeText(context, "奖品下线", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
}
