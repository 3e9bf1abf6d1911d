/*
 * Shows a free account's username, password, status, description and QR image, fetching it from a
 * server when no cached copy exists or the cached one is more than an hour old. Fetching runs on a
 * private HandlerThread. Message 0 on requestHandler starts requestAccount, whose success stores
 * the body in accountReply and posts 10001 so onUserInfoResult parses it on that same thread.
 * Results go to resultHandler, created on the thread that builds the activity, which updates the
 * views. On HTTP failure pickRandomAccount picks an untried entry of AccountPool.candidates, first
 * for direct requests and then through loadAnswer. AccountPool's fields are static, so tried hosts
 * and the reuse flag carry over to later openings.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aitak.model.DescInfo;
import com.aitak.model.UserInfo;
import com.aitak.model.UserResp;
import com.asappstore.store.R;
import com.common.util.CryptUtil;
import com.evrirel.stroe.MyApplication;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.ProgressDialog;

import util.ServerConfig;
import util.ImageLoader;
import util.AppLogger;
import util.NetworkUtil;
import util.TextStyler;
import util.RequestParams;

import http.HttpClient;

import callback.StringCallback;

import response.HttpResponse;

import account.AccountPool;

@SuppressLint("ResourceAsColor")
public class GiveAwayAccountActivity extends BaseActivity {

	private final AppLogger logger = AppLogger.getInstance();
	private ImageView qrCodeView;
	private TextView infoText;
	private TextView accountText;
	private TextView passwordText;
	private TextView statusText;
	private Button unbindButton;
	private Context context;
	private String[] statusLabels;
	/**
	 * Indexed by the account's status value. Index 1 also highlights the username and password,
	 * and index 4 is the colour for statuses outside the label range.
	 */
	private int[] statusColors = new int[]{R.color.color_white, R.color.color_green, R.color.color_red,
			R.color.color_red, R.color.color_red, R.color.color_red};
	private UserInfo userInfo;
	private HandlerThread requestThread;
	private RequestHandler requestHandler;
	private ProgressDialog progressDialog;
	/**
	 * Hands the raw body from the HTTP callback to onUserInfoResult through a field rather than
	 * the message, so it must be set before 10001 is posted.
	 */
	private String accountReply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_give_away_account);

		context = this;
		bindViews();

		// The thread must be started before getLooper, which otherwise returns null instead of a
		// looper for RequestHandler.
		requestThread = new HandlerThread("Request_Handler");
		requestThread.start();
		requestHandler = new RequestHandler(requestThread.getLooper());

		userInfo = MyApplication.getInstance().getUserInfo();
		if (null != userInfo) {
			// Cache window example: lastTime 30 minutes ago gives 1,800,000 ms, which is within
			// 3,600,000, so cached data shows and nothing is fetched. A negative delta, from a
			// clock moved back, forces a refresh.
			long deltaTime = new Date().getTime() - userInfo.getLastTime();
			if (deltaTime >= 0 && deltaTime <= 60 * 60 * 1000) {
				showAccountInfo();
				return;
			}
		}
		refreshAccount();
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper drops any queued request or parse messages, so work started after
		// this point is not handled.
		requestThread.quit();
		super.onDestroy();
	}

	private Handler resultHandler = new Handler() {

		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			logger.debug("resultHandler what=" + msg.what);
			if (null == resultHandler || null == requestHandler) {
				return;
			}
			// 10002: account loaded, 10003: request failed with the result code in arg1
			switch (msg.what) {
				case 10002:
					showAccountInfo();
					dismissProgress();
					break;
				case 10003:
					// arg1 carries the server's ret_code, which AccountPool maps to a message.
					infoText.setText(AccountPool.getErrorMessage(context, msg.arg1));
					dismissProgress();
					break;
				case 10004:
					dismissProgress();
					showAccountInfo();
					break;
				case 10005:
					infoText.setText(AccountPool.getErrorMessage(context, msg.arg1));
					dismissProgress();
					break;
				default:
					break;
			}
		}
	};

	private void onUserInfoResult() {
		// Runs on requestThread, so parsing stays off the UI thread.
		UserResp userResp = new Gson().fromJson(accountReply, UserResp.class);
		int retCode = userResp.getRet_code();
		logger.debug("ret_code=" + retCode);
		if (retCode == 0) {
			userInfo = userResp.getData();
			// Stamping the fetch time is what lets onCreate's one-hour check treat this copy as
			// fresh. Saving it through MyApplication makes the next opening read it.
			userInfo.setLastTime(new Date().getTime());
			MyApplication.getInstance().saveUserInfo(userResp.getData());
			resultHandler.sendEmptyMessage(10002);
		} else {
			Message msg = new Message();
			msg.what = 10003;
			msg.arg1 = userResp.getRet_code();
			resultHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on requestThread: 0 starts a request, 10001 parses the stored reply, and other codes
	 * are ignored.
	 */
	class RequestHandler extends Handler {
		public RequestHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			logger.debug("requestHandler what=" + msg.what);
			if (null != resultHandler && null != requestHandler) {
				switch (msg.what) {
					case 0:
						requestAccount();
						break;
					case 10001:
						onUserInfoResult();
						break;
					default:
						break;
				}
			}
		}
	}

	// asks AccountPool.current for the device's account; on failure the next host is tried
	private void requestAccount() {
		// An empty map is passed to RequestParams, the built string is encrypted by CryptUtil,
		// then URI-encoded so it can sit in the query.
		String params = Uri.encode(new CryptUtil().ifc_encrypt(
				RequestParams.getInstance().build(new HashMap<String, String>())));
		// ACCOUNT_URL is formatted with the current host first and the encoded params second.
		// retryCount(1) allows one retry before onError.
		HttpClient.get(String.format(Locale.US, ServerConfig.ACCOUNT_URL, AccountPool.current, params))
				.tag(this)
				.retryCount(1)
				.execute(new StringCallback() {
					@Override
					public void onError(HttpResponse<String> response) {
						super.onError(response);
						// Clearing useCurrent makes pickRandomAccount move to a new candidate
						// instead of resending to the failed host.
						AccountPool.useCurrent = false;
						pickRandomAccount();
					}

					@Override
					public void onSuccess(HttpResponse<String> response) {
						// Marking the host good makes the next refresh reuse AccountPool.current
						// directly, without a random pick.
						AccountPool.useCurrent = true;
						accountReply = response.getBody();
						requestHandler.sendEmptyMessage(10001);
					}
				});
	}

	/**
	 * Queries ServerConfig.Lookup.URL for the current host and replaces AccountPool.current with
	 * the first Answer entry's data field, then requests the account from it. On HTTP failure or a
	 * JSON error the host is left unchanged, but the request is still sent.
	 */
	private void loadAnswer() {
		HttpClient.get(ServerConfig.Lookup.URL + AccountPool.current)
				.tag(this)
				.retryCount(1)
				.execute(new StringCallback() {
					@Override
					public void onError(HttpResponse<String> response) {
						super.onError(response);
						if (null == requestHandler) {
							requestHandler = new RequestHandler(requestThread.getLooper());
						}
						requestHandler.sendEmptyMessage(0);
					}

					@Override
					public void onSuccess(HttpResponse<String> response) {
						if (!TextUtils.isEmpty(response.getBody())) {
							try {
								JSONObject jsonObject = new JSONObject(response.getBody());
								JSONArray jsonArray = jsonObject.getJSONArray("Answer");
								JSONObject answer = jsonArray.getJSONObject(0);
								AccountPool.current = answer.getString("data");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (null == requestHandler) {
							requestHandler = new RequestHandler(requestThread.getLooper());
						}
						requestHandler.sendEmptyMessage(0);
					}
				});
	}

	/**
	 * Returns the Portuguese text only when the locale is pt-BR or pt-PT, for example "pt-BR".
	 * Every other locale, including other Portuguese countries, gets English. An empty desc gives
	 * "" without parsing.
	 */
	private String getDescription() {
		if (TextUtils.isEmpty(userInfo.getDesc())) {
			return "";
		}
		DescInfo desc = new Gson().fromJson(userInfo.getDesc(), DescInfo.class);
		Locale locale = this.getResources().getConfiguration().locale;
		String language = locale.getLanguage() + "-" + locale.getCountry();
		if (language.contains("pt-BR") || language.contains("pt-PT")) {
			return desc.getPt();
		}
		return desc.getEn();
	}

	private void dismissProgress() {
		if (null == progressDialog) {
			return;
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Builds each line as "label: value" and highlights only the value. With no user or no
	 * username, the three fields are hidden and infoText is left as it was. The unbind button is
	 * refreshed in both cases.
	 */
	private void showAccountInfo() {
		if (null != userInfo && !TextUtils.isEmpty(userInfo.getUsername())) {
			String account = getResources().getString(R.string.account);
			StringBuffer sb = new StringBuffer(account);
			sb.append(": ").append(userInfo.getUsername());
			SpannableStringBuilder s = TextStyler.highlight(context, sb.toString(),
					userInfo.getUsername(),
					statusColors[1]);
			accountText.setText(s);

			String password = getResources().getString(R.string.password);
			StringBuffer sb3 = new StringBuffer(password);
			sb3.append(": ").append(userInfo.getPassword());
			SpannableStringBuilder s3 = TextStyler.highlight(context, sb3.toString(),
					userInfo.getPassword(),
					statusColors[1]);
			passwordText.setText(s3);

			statusLabels = getResources().getStringArray(R.array.statuslist);
			// A status outside the label range, e.g. 7 with six labels, falls back to label and
			// colour index 4.
			if (userInfo.getStatus() < statusLabels.length && userInfo.getStatus() >= 0) {
				String status = getResources().getString(R.string.status) +
						": " + statusLabels[userInfo.getStatus()];
				SpannableStringBuilder s2 = TextStyler.highlight(context, status,
						statusLabels[userInfo.getStatus()],
						statusColors[userInfo.getStatus()]);
				statusText.setText(s2);
			} else {
				String status = getResources().getString(R.string.status) +
						": " + statusLabels[4];
				SpannableStringBuilder s2 = TextStyler.highlight(context, status,
						statusLabels[4],
						statusColors[4]);
				statusText.setText(s2);
			}
			//show description
			infoText.setText(getDescription());
			if (!TextUtils.isEmpty(userInfo.getImgurl())) {
				ImageLoader.getInstance().display(qrCodeView, userInfo.getImgurl(),0);
			}
		} else {
			accountText.setVisibility(View.INVISIBLE);
			passwordText.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.INVISIBLE);
		}
		updateUnbindButton();
	}

	/**
	 * Tries candidates in two rounds, each picked at random and recorded in its own used set:
	 * first direct requests, then requests through loadAnswer. With 3 candidates that allows up to
	 * 3 direct and 3 lookup attempts before error 101. Each round's loop ends because a set
	 * smaller than the array still leaves an untried entry.
	 */
	private void pickRandomAccount() {
		if (AccountPool.useCurrent) {
			requestHandler.sendEmptyMessage(0);
		} else {
			if (AccountPool.usedDirect.size() != AccountPool.candidates.length) {
				while (true) {
					int index = new Random().nextInt(AccountPool.candidates.length);
					String temp = AccountPool.candidates[index];
					if (!AccountPool.usedDirect.contains(temp)) {
						AccountPool.current = temp;
						AccountPool.usedDirect.add(AccountPool.current);
						break;
					}
				}
				requestHandler.sendEmptyMessage(0);
			} else if (AccountPool.usedLookup.size() != AccountPool.candidates.length) {
				while (true) {
					int index = new Random().nextInt(AccountPool.candidates.length);
					String temp = AccountPool.candidates[index];
					if (!AccountPool.usedLookup.contains(temp)) {
						AccountPool.current = temp;
						AccountPool.usedLookup.add(AccountPool.current);
						break;
					}
				}
				loadAnswer();
			} else {
				dismissProgress();
				infoText.setText(AccountPool.getErrorMessage(context, 101));
			}
		}
	}

	/**
	 * Offline, whatever is cached is shown, possibly stale or nothing, with the network error text
	 * replacing the description.
	 */
	private void refreshAccount() {
		if (NetworkUtil.isConnected(context)) {
			showProgress();
			pickRandomAccount();
		} else {
			showAccountInfo();
			infoText.setText(getResources().getString(R.string.network_error));
		}
	}

	private void bindViews() {
		qrCodeView = findViewById(R.id.img_qrcode);
		infoText = findViewById(R.id.txt_info);
		accountText = findViewById(R.id.txt_account);
		passwordText = findViewById(R.id.txt_passwd);
		statusText = findViewById(R.id.txt_status);
		unbindButton = findViewById(R.id.btn_unbinding);
		unbindButton.setOnClickListener(view -> onUnbindClick(view));
	}

	/**
	 * Only a bound account (binding 1) triggers a new fetch, through the same path as a refresh;
	 * anything else shows a toast.
	 */
	private void onUnbindClick(View view) {
		if (null != userInfo && userInfo.getBinding() == 1) {
			showProgress();
			pickRandomAccount();
		} else {
			Toast.makeText(context, R.string.account_unbind, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A missing username or binding 0 greys the button but leaves it visible and clickable;
	 * onUnbindClick then shows the toast.
	 */
	private void updateUnbindButton() {
		if (null == userInfo) {
			unbindButton.setVisibility(View.INVISIBLE);
		} else {
			unbindButton.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(userInfo.getUsername())) {
				unbindButton.setBackgroundResource(R.drawable.btn_unfocus);
				unbindButton.setTextColor(context.getResources().getColor(R.color.color_gray));
			} else if (userInfo.getBinding() == 0) {
				unbindButton.setBackgroundResource(R.drawable.btn_unfocus);
				unbindButton.setTextColor(context.getResources().getColor(R.color.color_gray));
			} else {
				unbindButton.setBackgroundResource(R.drawable.btn_focus);
				unbindButton.setTextColor(context.getResources().getColor(R.color.color_black));
			}
		}
	}

	/**
	 * One dialog is created and reused; show is skipped if it is already visible.
	 */
	private void showProgress() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(context, -1);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

}
