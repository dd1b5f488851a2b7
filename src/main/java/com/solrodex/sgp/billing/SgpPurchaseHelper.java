/*
 * Drives consumable in-app purchases through the Google Play billing service's AIDL interface,
 * using API version 3 and item type inapp. startSetup binds the service and, once connected,
 * checks billing support. getProductList then caches SKU details, which buyItem needs before it
 * can look a product up. buyItem throttles requests, records the buying SKU on SgpApplication and
 * calls purchaseItem, which launches the Play purchase screen; the host activity must pass its
 * result to handleActivityResult, which calls the stored OnPurchaseFinishedListener. On success
 * the receipt is saved through SgpGMReceiptSender, the purchase is consumed once the sender
 * reports 201, and finishBuyItem reports the outcome to the BuyItemListener.
 */
package com.solrodex.sgp.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.billing.util.SgpPfSkuRecord;
import com.solrodex.sgp.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * 购买助手类
 */
public class SgpPurchaseHelper {
	// 异步购买回调
	protected OnPurchaseFinishedListener mPurchaseListener;

	// 应用请求码
	protected int mRequestCode;

	// 请求类型
	protected String mItemType;

	// The keys used to map error code to description in arrays (below) that map error codes to
	// human-readable descriptions (indexed by the error code -1000 -> [0]; -1001 -> [1]; -1002 -> [2] etc.)
	private static final String[] GOOGLE_IABHELPER_ERROR_CODE = {
		"0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned",
		"0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt"
	};

	/**
	 * Receives the outcome of startSetup. Success comes only after the bound service reports
	 * billing API 3 support for inapp. Failure codes include 333 when already connected, 3 when
	 * the billing service cannot be found, -1001 on a remote error, or the service's own non-zero
	 * support code.
	 */
	public static interface OnSetupListener {
		// 购买初始化成功
		public void onSetupSuccess(int respCode, String respString);

		// 购买初始化失败
		public void onSetupFailed(int respCode, String respString);
	}

	public static interface BillingBuyItemListener {
	}

	/**
	 * Final outcome of a buyItem call, reached through finishBuyItem. The status is either a
	 * billing or helper code such as -1005, or the receipt sender's status such as 201. A null
	 * message is replaced by getResponseDescription(status).
	 */
	public static interface BuyItemListener {
		// 购买结束: 状态和消息
		public void onBuyItemFinished(int status, String message);
	}

	/**
	 * The two-argument form reports failures before Play returns purchase data: a rejected buy
	 * intent, send or remote errors, null result data, parse failures, cancels and unknown
	 * results. The three-argument form carries a parsed purchase, or a null purchase when Play
	 * returned a non-zero response with RESULT_OK.
	 */
	public static interface OnPurchaseFinishedListener {
		// 购买完成，商品未知
		public void onPurchaseFinished(int respCode, String respString);

		// 购买完成
		public void onPurchaseFinished(int respCode, String respString,
				Purchase purchase);
	}

	private static final String TAG = SgpPurchaseHelper.class.getSimpleName();

	/**
	 * Non-null from startSetup until dispose; isConnected treats its presence alone as connected,
	 * even before onServiceConnected has run.
	 */
	private ServiceConnection mServiceConnection;

	// Google Play Billing Interface
	public IInAppBillingService mService;

	/**
	 * Used to start the Play purchase screen with startIntentSenderForResult; cleared by dispose.
	 */
	protected Activity mActivity;

	// application package name
	String mPackageName;
	/**
	 * Supplies the package name, package manager and service binding, and holds the SKU being
	 * bought between buyItem and finishBuyItem; dispose sets it to null.
	 */
	private SgpApplication mApplication = null;

	/**
	 * Set only in onServiceConnected after billing support is confirmed, and cleared by dispose;
	 * consumeItem checks it through checkSetupState, which logs when it is false.
	 */
	boolean mSetupDone = false;
	boolean mBillingV3Supported = false;
	/**
	 * Set by dispose; once true, onServiceConnected ignores later connections and checkNotDisposed
	 * logs an error.
	 */
	protected boolean mDisposed = false;
	// 最后 发起购买请求的时间
	private long mLastBuyTime = 0;
	// 购买结果回调
	private BuyItemListener mBuyItemListener = null;

	/**
	 * Keyed by SKU; purchaseItem reads a record's price for purchase tracking and uses 0 when the
	 * SKU has no record.
	 */
	private HashMap<String, SgpPfSkuRecord> mPfSkuRecords = null;

	/**
	 * Parallel to mSkuIndexMap: both are rebuilt by each successful getProductList, with the map
	 * giving each product ID's position in this list. buyItem uses them without a null check, so
	 * getProductList must succeed first.
	 */
	private ArrayList<SkuDetails> mSkuDetailsList = null;
	/**
	 * 保存商品名和下标
	 */
	private HashMap<String, Integer> mSkuIndexMap = null;
	/**
	 * 保存购买记录
	 */
	private ArrayList<Purchase> mPurchases = null;

	/**
	 * Constructor SgpPurchaseHelper<br>
	 * SgpPurchaseHelper构造函数<br>
	 *
	 * @param activity
	 *            Activity类参数
	 */
	public SgpPurchaseHelper(Activity activity) {
		SgpLog.debug(TAG, "SgpPurchaseHelper constructor ");
		// A null activity fails at once with RuntimeException, since the purchase launch needs it.
		if(activity==null) {
			throw new RuntimeException();
		} else {
			mActivity = activity;
		}
		mApplication = SgpApplication.getInstance(activity);
		mPackageName = mApplication.getPackageName();
	}

	/**
	 * Reads RESPONSE_CODE from a purchase result Intent's extras. A missing code counts as 0 (OK),
	 * a Long is narrowed to int, and any other type throws RuntimeException, which propagates out
	 * of handleActivityResult.
	 */
	private int getResponseCode(Intent data) {
		Bundle bundle = data.getExtras();
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			SgpLog.error(TAG,
					"RESPONSE_CODE = null Intent with no response code, assuming OK (known issue)");
			return 0;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			SgpLog.error(TAG, "Unexpected type for intent response code.");
			SgpLog.error(TAG, code.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for intent response code: "
							+ code.getClass().getName());
		}
	}

	/**
	 * <i>package internal</i><br>
	 * Converts error code to human readable error message.<br>
	 * エラーコードを人間が読めるエラーメッセージに変換します。<br>
	 *
	 * @param code エラーコード
	 * @return メッセージ
	 */
	static public String getResponseDescription(int code) {
		// Each table is split on '/' into 'code:text' entries; the first holds billing codes 0 to
		// 8 by index, the second helper codes at index -1000 - code.
		String[] iabhelp = GOOGLE_IABHELPER_ERROR_CODE[0].split("/");
		String[] iabErrH = GOOGLE_IABHELPER_ERROR_CODE[1].split("/");
		String description;
		// iabError対応
		if ( code <= -1000) {
			// For example, -1005 gives index 5, "-1005:User cancelled". -1011 gives index 11, past
			// the 11 entries, so the result is "-1011:Unknown IAB Helper Error". -1000 maps to
			// entry 0, "0:OK".
			int index = -1000 - code;
			if (0 <= index && index < iabErrH.length) {
				description = iabErrH[index];
			} else {
				description = String.valueOf(code) + ":Unknown IAB Helper Error";
			}
		} else {
			// Codes -999 to -1 and 9 upward are unknown, so 333 gives "333:Unknown", while 7 gives
			// "7:Item Already Owned".
			if (code < 0 || code >= iabhelp.length) {
				description = String.valueOf(code) + ":Unknown";
			} else {
				description = iabhelp[code];
			}
		}
		return description;
	}

	/**
	 * Same conversion as the Intent overload, applied to the getBuyIntent result bundle.
	 */
	private int getResponseCode(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			SgpLog.debug(TAG,
					"Bundle with null response code, assuming OK (known issue)");
			return 0;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			SgpLog.error(TAG, "Unexpected type for bundle response code.");
			SgpLog.error(TAG, code.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}

	/**
	 * Only logs; callers carry on whether or not dispose has run.
	 */
	private void checkNotDisposed() {
		if (mDisposed) {
		    SgpLog.error(TAG, "checkNotDisposed mDisposed == true ");
		}
	}

	/**
	 * True once startSetup has created a connection object or a service is bound. It stays true
	 * after onServiceDisconnected clears mService, until dispose clears both.
	 */
	private boolean isConnected() {
		if (mServiceConnection != null || mService != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 发起商品购买
	 * @param buyItemListener
	 * @param productId
	 * @return 0:成功 1:间隔未到 -1:商品无效
	 */
	public int buyItem(BuyItemListener buyItemListener, String productId) {
		SgpLog.debug(TAG, "buyItem sku = " + productId);
		// Wall-clock milliseconds, compared against the last accepted request time.
		long now = Calendar.getInstance().getTimeInMillis();

		// 发起新的购买申请
		// 购买请求需要间隔 30秒
		if (!(mLastBuyTime < now - 30000)) {
			return 1;
		}
		// 记录购买 锁定商品时间
		mLastBuyTime = now;
		// Replaced on each accepted call and never cleared, so finishBuyItem reports to the most
		// recent caller.
		mBuyItemListener = buyItemListener;
		SgpLog.debug(TAG, String.format(Locale.US, "lock mSelectedItem:%d", now));

		// 购买
		SgpLog.debug(TAG, "buyItem " + productId);
		// The index comes from getProductList's mSkuIndexMap, and the map's Integer is unboxed
		// here.
		int index = mSkuIndexMap.get(productId);

		SkuDetails details = mSkuDetailsList.get(index);
		if (details == null) {
			mLastBuyTime = 0;
			return -1;
		} else {
			// Stored before launching so purchaseItem's callback can read the price from
			// application.getBuyingSku(); finishBuyItem resets it to null.
			mApplication.setBuyingSku(details);
			// Request code 1001 becomes mRequestCode once the buy intent is obtained, so
			// handleActivityResult must receive that same code.
			purchaseItem(1001, productId);
			return 0;
		}

	}

	/**
	 * Wraps SKUs under the key that getSkuDetails expects; pass the result to getProductList.
	 */
	public Bundle createItemIdBundle(ArrayList<String> itemList) {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", itemList);
		return querySkus;
	}

	/**
	 * 获取 商品列表
	 * @param querySkus
	 * @return getProductList
	 */
	public HashMap<String,SkuDetails> getProductList(Bundle querySkus) {
		SgpLog.debug(TAG, "getProductListFromGoogle start");
		// Each of these guard branches only logs and falls through to return null.
		if (querySkus == null) {
	         SgpLog.debug(TAG, "getProductListFromGoogle bundle is null");

		} else if (mService == null) {
            SgpLog.debug(TAG, "getProductListFromGoogle mService is null");

        } else if (!isConnected()) {
		    SgpLog.debug(TAG, "getProductListFromGoogle !isConnect()");

		} else {
			Bundle skuDetails = null;
			try {
				skuDetails = mService.getSkuDetails(3, mPackageName, "inapp", querySkus);
				SgpLog.debug(TAG, "getProductListFromGoogle mPackageName = " + mPackageName);
			} catch (RemoteException e) {
				SgpLog.error(TAG, "getSkuDetails RemoteException");
				e.printStackTrace();
				return null;
			}

			try {
				int response = skuDetails.getInt("RESPONSE_CODE");
				SgpLog.debug(TAG, "code = " + response);
				if (response == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					HashMap<String, SkuDetails> products = new HashMap();
					// The caches are replaced before the loop, so they end up empty when
					// DETAILS_LIST is empty, and partly filled if parsing throws midway.
					mSkuDetailsList = new ArrayList<SkuDetails>();
					mSkuIndexMap = new HashMap<String, Integer>();
					for (String thisResponse : responseList) {
						SkuDetails details = new SkuDetails("inapp", thisResponse);
						products.put(details.getProductId(), details);
						// The index is the list size before the add, so products A then B get 0
						// and 1. A repeated product ID keeps its later index in the map, while the
						// list holds both entries.
						mSkuIndexMap.put(details.getProductId(), mSkuDetailsList.size());
						mSkuDetailsList.add(details);
					}
					return products;
				} else {
					// A non-zero response leaves the previous caches untouched.
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				SgpLog.debug(TAG, "getProductListFromGoogle Exception");
			}
		}
		return null;
	}

	/**
	 * 解除服务连接并释放资源
	 */
	public void dispose(){
	    SgpLog.debug(TAG, "dispose()");
        mSetupDone = false;
        // Without a connection object nothing is released and mDisposed stays false.
        if (mServiceConnection != null) {
            try {
                if(mApplication !=null){
                    mApplication.unbindService(mServiceConnection);
                }
            } catch (Exception e) {
                SgpLog.debug(TAG, "dispose Exception");
            } finally {
                // The finally block clears state even if unbindService throws. With mApplication
                // null, a later startSetup reports failure code 3 instead of binding again.
                mDisposed = true;
                mApplication = null;
                mServiceConnection = null;
                mService = null;
                mPurchaseListener = null;
                mActivity = null;
            }
        }
        SgpLog.debug(TAG, "dispose finish");
	}

	/**
	 * 应用内购买
	 * @param requestCode
	 * @param sku
	 */
	public void purchaseItem(int requestCode, String sku) {
		// Captured into finals because the callbacks below may run after dispose has cleared the
		// fields.
		final SgpApplication application = mApplication;
		final Activity activity = mActivity;
		launchPurchaseFlow(new OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(int respCode, String respString) {
				// Failure before purchase data; the given message is passed through, so
				// finishBuyItem does not fall back to the description table.
				finishBuyItem(application, respCode, respString);
			}

			@Override
			public void onPurchaseFinished(int respCode, String respString, final Purchase purchase) {
				// Covers Play's non-zero response with a null purchase.
				if (respCode != 0 || purchase == null) {
					finishBuyItem(application, respCode, respString);
					return;
				}
				// 保存收据并发送到服务器
				final SgpGMReceiptSender sender = new SgpGMReceiptSender(activity);
				// The receipt is saved with the price of the SKU that buyItem stored, keyed by the
				// purchase SKU, before the listener is registered.
				sender.saveReceiptData(sender.buildReceiptJson(purchase, application.getBuyingSku().getPrice()), purchase.getSku());
				sender.setListener(new SgpReceiptSender.OnReceiptSenderListener() {
					@Override
					public void onReceiptSent(int status, boolean rejected, int fileCount, String message) {
						// Only status 201 consumes and tracks the purchase. Any other status
						// leaves it owned on Play, where getPurchases or consumeAllItems consume
						// it later.
						if (status == 201) {
							consumeItem(purchase);
							SgpPfSkuRecord record = getPfSkuRecords().get(purchase.getSku());
							application.getIgawManager().trackPurchase(activity, application.getAuthCode(),
									purchase.getSku(), (record != null) ? record.price : 0, purchase.mOrderId, null, null);
						}
						// Runs for every sender status, so the BuyItemListener sees the sender's
						// own code and message.
						finishBuyItem(application, status, message);
					}
				});
			}
		}, requestCode, sku);
	}

	/**
	 * 通知购买结果并清除购买中的商品
	 */
	private void finishBuyItem(SgpApplication application, int status, String message) {
		SgpLog.debug(TAG, "finishBuyItem status = " + status + " message = " + message);
		// Clears the SKU that buyItem stored, on success and failure alike.
		application.setBuyingSku(null);
		if (mBuyItemListener != null) {
			// A null message becomes the table description; for example, status 1 gives "1:User
			// Canceled".
			mBuyItemListener.onBuyItemFinished(status, (message != null) ? message : getResponseDescription(status));
		}
	}

	public void launchPurchaseFlow(OnPurchaseFinishedListener listener, int requestCode, String productId) {
		SgpLog.debug(TAG, "inAppPurchase productId = " + productId + " requestCode = " + requestCode);
		// handleActivityResult builds the Purchase with this type.
		mItemType = "inapp";
		// Replaces any earlier listener, so results for this request go to the new one.
		mPurchaseListener = listener;
		try {
			// Requires startSetup to have connected, since mService is used here without a null
			// check.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mPackageName, productId, "inapp", null);

			int response = getResponseCode(buyIntentBundle);
			SgpLog.debug(TAG, "inAppPurchase response = " + response);
			if (response != 0) {
				SgpLog.error(TAG, "Unable to buy item, Error response: " + getResponseDescription(response));
				if (mPurchaseListener != null) {
	                mPurchaseListener.onPurchaseFinished(response, "Unable to buy item, Error response");
				}
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Set only when Play returned a buy intent, so a rejected request keeps the
				// previous request code.
				this.mRequestCode = requestCode;
                SgpLog.debug(TAG, "inAppPurchase " + productId + ". Request code: " + requestCode);
                SgpLog.debug(TAG, "act to startIntentSenderForResult = " + mActivity.toString());
				// Play delivers the purchase result to this activity's onActivityResult, which
				// must forward it to handleActivityResult.
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
		    		    						  requestCode,
		    		    						  new Intent(),
												  0,
												  0,
												  0);
			}
		} catch (IntentSender.SendIntentException e) {
            SgpLog.error(TAG, "SendIntentException while launching purchase flow for productId " + productId);
            e.printStackTrace();
            if (mPurchaseListener != null) {
                SgpLog.debug(TAG, "onPurchaseFinished IABHELPER_SEND_INTENT_FAILED");
                // -1004 and -1001 match entries in the helper description table.
                mPurchaseListener.onPurchaseFinished(-1004, "IABHELPER_SEND_INTENT_FAILED");
            }
		} catch (RemoteException e) {
			SgpLog.error(TAG, "RemoteException while launching purchase flow for productId " + productId);
			e.printStackTrace();
			if (mPurchaseListener != null) {
                SgpLog.debug(TAG, "onPurchaseFinished IABHELPER_REMOTE_EXCEPTION");
				mPurchaseListener.onPurchaseFinished(-1001, "IABHELPER_REMOTE_EXCEPTION");
			}
		}
	}

	/**
	 * This methods connect to the Google Play Billing<br>
	 * Service and initialize.<br>
	 * <br>
	 * 此方法初始化谷歌应用内购买。<br>
	 *
	 * @param listener
	 *            購入初期化に対するレスポンスを受け取るインターフェースimplement
	 */
	public void startSetup(final OnSetupListener listener) {

		// if already initialized, not to initialize again
		// すでに初期化されていたら、再度初期化しない
		if (isConnected()) {
			// Code 333 has no table entry, so its description is "333:Unknown".
			if (listener != null) {
				listener.onSetupFailed(333, "startSetup isConnect() return");
		    }
			return;
		}

		checkNotDisposed();

		// 初期化済みの場合、エラーのレスポンスを返す
		if (mSetupDone) {
			if (listener != null) {
				listener.onSetupFailed(333, "IAB helper is already set up.");
			}
		}

		// サービスのコネクション処理
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				// 既にDisposeされている場合は処理を行わない
				if (mDisposed) {
					// After dispose, a late connection is ignored and no listener call is made.
					return;
				}

				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Billing v3 のサポートを確認する
					int response = mService.isBillingSupported(3, mPackageName, "inapp");
					// A non-zero code from the support check is passed to onSetupFailed unchanged,
					// and mService stays set.
					if (response != 0) {
						if (listener != null) {
							listener.onSetupFailed(response, "Error checking for billing v3 support.");
						}
						mBillingV3Supported = false;
						return;
					}

					// バージョン3をサポートしているとき
					SgpLog.debug(TAG, "In-app billing version 3 supported for " + mPackageName);
				    // Success is reported only after the try block, so a RemoteException skips it.
				    mSetupDone = true;
					mDisposed = false;

				} catch (RemoteException e) {
					// 例外発生時、
					if (listener != null) {
						listener.onSetupFailed(-1001, "RemoteException while setting up in-app billing.");
					}
					e.printStackTrace();
					return;
				}

				// バージョン3をサポートしているとき、成功のレスポンスを返す
				if (listener != null) {
					listener.onSetupSuccess(0, "Setup successful.");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mServiceConnection is kept, so isConnected stays true and startSetup will not
				// rebind; mService stays null until onServiceConnected runs again.
				SgpLog.debug(TAG,"Billing service disconnected.");
				// mServiceをクリアする
				mService = null;
			}
		};

		// Google Play Billingサービスのインテント作成
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind to the Play Store package.
		serviceIntent.setPackage("com.android.vending");

		// Applicationがnull or PackageManagerがnull
		if (mApplication == null || mApplication.getPackageManager() == null) {

			// 初期化失敗のレスポンスを返す
			if (listener != null) {
				// Code 3 matches "3:Billing Unavailable" in the description table.
				listener.onSetupFailed(3, "Billing service unavailable on device.");
			}
			SgpLog.debug(TAG, "null == mApplication.getPackageManager()");
			return;
		}

		// 当アプリに対応したサービスが存在しない場合
		if (mApplication.getPackageManager().queryIntentServices(
				serviceIntent, 0) == null) {
			if (listener != null) {
				listener.onSetupFailed(3, "Billing service unavailable on device.");
			}
			SgpLog.debug(TAG, "null == queryIntentServices");
			return;
		}

		// Binds only when at least one matching service exists. The result arrives later in
		// onServiceConnected, so startSetup returns before the listener is called.
		if (mApplication.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty() ) {
			// PLAY Billingインストールなし
			if (listener != null) {
				listener.onSetupFailed(3, "Billing service unavailable on device.");
			}
			return;
		} else {
			// PLAY Billingインストールあり
			// 当アプリ専用のサービスを紐づける
			mApplication.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * <i>package internal</i><br>
	 * Safety check to ensure that the helper is set up.<br>
	 * ヘルパーが設定されていることを確認するための安全チェック。<br>
	 *
	 * @param operation
	 */
	protected void checkSetupState(String operation) throws IllegalStateException {

		// if setup was not done, log an error
		if (!mSetupDone) {
			// Only logs; no IllegalStateException is thrown here.
			SgpLog.error(TAG,"Illegal state for operation (" + operation + "): IAB helper is not set up.");
		}
	}

	/**
	 * Handles an activity result that is part of the purchase flow in<br>
	 * in-app billing.<br>
	 * <br>
	 * アプリ内課金フローの一部であるアクティビティの結果を処理する。<br>
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true if the result was related to a purchase flow and handled,
	 *         false if the result was not related to a purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		SgpLog.debug(TAG, "handleActivityResult requestCode = " + requestCode
				+ " resultCode = " + resultCode);

		// onActivityResultのrequestCode値と、購入時のrequestCode値が一致した場合だけ
		// 処理する。
		if (requestCode != mRequestCode) {
			// Results for other request codes are left to the caller.
			SgpLog.debug(TAG, "requestCode != mRequestCode");
			return false;
		}

		checkNotDisposed();

		if (data == null) {
			SgpLog.error(TAG, "handleActivityResult data == null");
			if (mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFinished(-1002,	"Null data in IAB result");
				SgpLog.debug(TAG, "mPurchaseListener != null");
			}
			return true;
		}

		// Throws RuntimeException when RESPONSE_CODE has an unexpected type.
		int responseCode = getResponseCode(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			SgpLog.debug(TAG, "Successful resultcode resultCode = " + resultCode);
			SgpLog.debug(TAG, "Purchase data: " + purchaseData);

			Purchase purchase = null;
			try {
				// Parsing purchaseData may throw JSONException, which is reported as -1002.
				purchase = new Purchase(mItemType, purchaseData, dataSignature);
				purchase.getSku();
			} catch (JSONException e) {
				SgpLog.error(TAG, "onPurchaseErrow Failed to parse purchase data JSONException.");
				e.printStackTrace();
				if (mPurchaseListener != null) {
					mPurchaseListener.onPurchaseFinished(-1002, "Failed to parse purchase data.");
				}
				return true;
			}

			if (mPurchaseListener != null) {
				// Only this path passes a non-null Purchase; purchaseItem's listener then saves
				// the receipt.
				mPurchaseListener.onPurchaseFinished(0, "Success", purchase);
				SgpLog.debug(TAG, "onPurchaseFinished RESULT_OK");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			// result code は OK だが、アプリ内課金のレスポンスは OK ではない。
			SgpLog.debug(TAG, "resultCode == Activity.RESULT_OK");
			if (mPurchaseListener != null) {
				// purchaseItem treats the null purchase as a failure and reports responseCode.
				mPurchaseListener.onPurchaseFinished(responseCode, "Problem purchashing item.", null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Purchase canceled
			// 購入が取り消された場合
			SgpLog.debug(TAG, "Purchase canceled - Response: " + getResponseDescription(responseCode));
			if (mPurchaseListener != null) {
				// Play's own response code is replaced by -1005.
				mPurchaseListener.onPurchaseFinished(-1005, "User canceled.");
			}
		} else {
            // other reasons
			// その他の理由。
			SgpLog.error(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + getResponseDescription(responseCode));
			if (mPurchaseListener != null) {
				// Any result code other than OK or canceled is reported as -1006.
				mPurchaseListener.onPurchaseFinished(-1006, "Unknown purchase response.");
			}
		}
		return true;
	}

	/**
	 * Consume the given purchase.<br>
	 * 指定された購入を消費する。<br>
	 *
	 * @param itemInfo
	 *            The purchase to be consumed
	 * @return true if the purchase was consumed
	 */
	public boolean consumeItem(Purchase itemInfo) {
		// 処理: 在庫消費
		SgpLog.debug(TAG, "consumeItem");
		checkNotDisposed();
		try {
			checkSetupState("consume");
		} catch (IllegalStateException e) {
			SgpLog.error(TAG, "consumeItem IllegalStateException");
			return false;
		}

		// Only inapp items are consumed; other types return false without calling Play.
		if (!itemInfo.mItemType.equals("inapp")) {
			SgpLog.error(TAG, "consumeItem IabException Items of type '" + itemInfo.mItemType + "' can't be consumed.");
			return false;
		}

		String token = itemInfo.getToken();
		String productId = itemInfo.getSku();
		if ((token == null) || token.equals("")
				|| productId == null || productId.equals("")) {
			// Only logged; consumePurchase is still called with the token as is.
			SgpLog.error(TAG, "consumeItem is missing token = " +
						token + " sku = " + productId + " ");
		}

		try {
            // Returns true only for response 0; any other code or a RemoteException returns false.
            int response = mService.consumePurchase(3, mPackageName, token);
            if (response == 0) {
                SgpLog.debug(TAG, "Successfully consumed sku: " + productId);
                return true;
            } else {
                SgpLog.debug(TAG, "Error consuming consuming sku " + productId + ". " + getResponseDescription(response));
            }
		} catch (RemoteException e) {
			SgpLog.error(TAG, "RemoteException  while consuming. PurchaseInfo: " + itemInfo);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 所有商品一次消费
	 */
	public void consumeAllItems() {
		SgpLog.debug(TAG, "AllConsume");

		// Nothing happens until the service is bound.
		if (mService == null) {
			return;
		}

		Bundle skuDetails = null;
		try {
			skuDetails = mService.getPurchases(3, mPackageName, "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}

		try {
			int response = skuDetails.getInt("RESPONSE_CODE");
			SgpLog.debug(TAG, "responseCode = " + response);
			if (response != 0) {
				return;
			}

			// Data and signature lists are read by the same index, so they are expected to have
			// equal length.
			ArrayList<String> purchaseItems = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = skuDetails.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseItems == null || signatureList == null) {
				SgpLog.debug(TAG, "AllConsume purchaseDataList is null");
				return;
			}

			for (int i = 0; i < purchaseItems.size(); i++) {
				Purchase purchase = new Purchase("inapp", purchaseItems.get(i),signatureList.get(i));
				String productId = purchase.getSku();
				SgpLog.debug(TAG, "AllConsume purchase = " + productId);
				// The result is ignored. A parse failure on one entry throws, which stops the loop
				// and is caught below.
				consumeItem(purchase);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return mPfSkuRecords
	 */
	public HashMap<String, SgpPfSkuRecord> getPfSkuRecords() {
		// Created on first access, so callers always get a non-null map they can fill.
		if (mPfSkuRecords == null) {
			mPfSkuRecords = new HashMap<String, SgpPfSkuRecord>();
		}
		return mPfSkuRecords;
	}
	/**
	 * @return mSkuDetailsList
	 */
	public ArrayList<SkuDetails> getSkuDetails(){
		// Null until getProductList succeeds.
		return mSkuDetailsList;
	}
	/**
	 * 获取购买信息
	 * @return mPurchases
	 */
	public ArrayList<Purchase> getPurchases(){
		SgpLog.debug(TAG, "getPurchasesData");
		// 购买设初始化
		mPurchases =null;

		// mPurchases was reset to null just above, so every early return gives null rather than an
		// earlier result.
		if(mService ==null){
			return mPurchases;
		}

		Bundle skuDetails = null;
		try{
			skuDetails = mService.getPurchases(3, mPackageName, "inapp", null);
		}catch (RemoteException e){
			SgpLog.error(TAG, "getPurchasesData RemoteException");
			e.printStackTrace();
			return mPurchases;
		}

		try {
			int response = skuDetails.getInt("RESPONSE_CODE");
			SgpLog.debug(TAG, "responseCode = " + response);
			if (response != 0) {
				return mPurchases;
			}

			ArrayList<String> purchaseItems = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			// An empty owned list also returns null, not an empty list.
			if (purchaseItems == null || purchaseItems.size() <= 0) {
				return mPurchases;
			}

			ArrayList<String> signatureList = skuDetails.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (signatureList == null) {
				return mPurchases;
			}

			SgpLog.debug(TAG, "getPurchasesData purchaseDataList.size() = " + purchaseItems.size());
			mPurchases = new ArrayList<Purchase>();
			for (int i = 0; i < purchaseItems.size(); i++) {
				Purchase purchase = new Purchase("inapp", purchaseItems.get(i), signatureList.get(i));
				String productId = purchase.getSku();
				SgpLog.debug(TAG, "getPurchasesData purchase [" + i +"] = " + productId);
				mPurchases.add(purchase);
				// Each owned purchase is consumed as it is listed, and it stays in the returned
				// list whether or not consumption succeeds.
				consumeItem(purchase);
				SgpLog.debug(TAG, "getPurchasesData consumeItem purchase.mOrderId = " + purchase.mOrderId);
			}
		}catch(Exception e){
			e.printStackTrace();
			SgpLog.error(TAG, "getPurchasesData Exception");
			// An exception midway returns the purchases added so far.
			return mPurchases;
		}
		return mPurchases;
	}
}
