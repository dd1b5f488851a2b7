/*
 * Stores purchase records as files under the app's files directory and later posts each one to the
 * purchase API, deleting a file when the server's reply settles it. saveReceiptData writes
 * "productId TAB receipt" with every bit inverted into a timestamp-named .dat file, and refuses a
 * productId already on disk. getReceipts reads all files back into a productId-to-receipt map.
 * setListener stores the listener and starts the upload: it reads every file and calls
 * sendReceiptTask for each one. sendReceiptTask runs an SgpGMReceiptSenderTask and, in its
 * callback, deletes the file for certain statuses. sendCount tracks outstanding replies, and the
 * listener gets one onReceiptSent call when the count reaches zero.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.api.SgpGMReceiptSenderTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * クラウド(商品購入管理)への購入情報送信
 */
public class SgpGMReceiptSender implements SgpReceiptSender {
    static final String TAG = SgpGMReceiptSender.class.getSimpleName();

    private Context context = null;
    private SgpConfig config;

    /**
     * Number of replies still awaited; setListener refuses to start a new batch while this is
     * above zero.
     */
    private int sendCount = 0;
    /**
     * Copy of the batch size, reported to the listener after sendCount has counted down to zero.
     */
    private int fileCount = 0;
    SgpReceiptSender.OnReceiptSenderListener receiptSenderListener = null;
    /**
     * Set by any 400 reply in the batch and kept until the next setListener or successful save, so
     * one rejection among several files is still reported at the end.
     */
    boolean receiptRejected = false;// 最後の受け渡しが購入更新API起因の400 Bad
                                    // Requestだったかどうか

    public SgpGMReceiptSender(Context context) {
        // Only the application context is kept, so this object holds no reference to an Activity.
        this.context = context.getApplicationContext();
        this.config = SgpApplication.getInstance(this.context).getConfig();
    }

    /**
     * 送信カウントをデクリメントする.
     * 
     * @param listener
     *            送信完了後に呼び出されるリスナー
     * @param status
     *            ステータス
     * @param errorReason
     *            送信結果のデータ
     */
    private synchronized void decrementSendCount(
            SgpReceiptSender.OnReceiptSenderListener listener, int status, String errorReason) {
        // Only the call that brings the count to exactly zero notifies. With 3 files the listener
        // fires once, after the third reply, and carries that last reply's status and errorReason.
        sendCount--;
        SgpLog.debug(TAG, "decrementSendCount mSendCount " + sendCount);

        if (sendCount == 0) {
            if (listener != null) {
                listener.onReceiptSent(status, receiptRejected, fileCount, errorReason);
            }
        } else if (sendCount < 0) {
            // A count pushed below zero is reset to 0 without notifying anyone.
            sendCount = 0;
        }
    }

    /**
     * 購入情報を送信する.
     * 
     * @param listener
     *            送信完了後に呼び出されるリスナー
     * @param fileName
     *            購入情報ファイルのパス
     * @param data
     *            POST送信データ
     */
    @SuppressLint("DefaultLocale")
    private void sendReceiptTask(SgpReceiptSender.OnReceiptSenderListener listener,
            String fileName, String data) {
        // A null here starts no task and leaves sendCount unchanged; setListener only calls this
        // with non-null data.
        if (null == data) {
            SgpLog.debug(TAG, "sendGMReceiptTaskStart null == data");
            return;
        }

        SgpLog.debug(TAG, "sendGMReceiptTaskStart fileName = " + fileName);

        String purchaseApiUrl = getPurchaseApiUrl();
        SgpGMReceiptSenderTask task = new SgpGMReceiptSenderTask(context);
        // 送信完了時のリスナ
        task.setListener(new SgpGMReceiptSenderTask.OnSendFinishedListener() {

            @Override
            public void onSendFinished(JSONObject json) {
                SgpLog.debug(TAG, "onSendFinished json = " + json);
                int status = -1;
                String errorReason = null;
                try {
                    boolean isFileDelete = false;
                    if (null != json) {
                        // The status is read as a string and parsed. A null json leaves it at -1,
                        // which matches no case below, so the file is kept.
                        status = Integer.parseInt(json.getString("status"));
                    }

                    SgpLog.debug(TAG, "sendGMReceiptTaskStart status " + status);
                    switch (status) {
                        case 201:
                            // On 201 the reply's "data" value goes to the listener as errorReason.
                            // If "data" is missing, getString throws, the catch below skips
                            // deletion, and the count still goes down.
                            errorReason = json.getString("data");
                            SgpLog.debug(TAG, "sendGMReceiptTaskStart param " + errorReason);
                            isFileDelete = true;
                            break;

                        // The 400 flag is reported to the listener. The file is deleted only when
                        // receiptSenderListener is non-null.
                        case HttpsURLConnection.HTTP_BAD_REQUEST:
                            receiptRejected = true;
                            if (receiptSenderListener != null) {
                                isFileDelete = true;
                            }
                            break;

                        // 430 and 437 also delete the file. Every other status, including 200 and
                        // 0, keeps it for a later batch.
                        case 430:
                        case 437:
                            isFileDelete = true;
                            break;
                    }
                    SgpLog.debug(TAG, "isFileDelete = " + isFileDelete);
                    if (isFileDelete && fileName != null) {
                        File f = new File(fileName);
                        f.delete();
                        SgpLog.debug(TAG, "delete fileName = " + fileName);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    SgpLog.debug(TAG, "Exception");
                }
                // Called after the try, so every reply counts toward the batch, even one whose
                // handling threw.
                decrementSendCount(listener, status, errorReason);
            }
        });

        // The task's parameters are [0] the API URL and [1] the JSON body.
        String[] params = new String[2];
        params[0] = purchaseApiUrl;
        params[1] = data;

        task.execute(params);
    }

    /**
     * レシートデータファイル生成先のディレクトリのパスを取得します.
     * 
     * @return ディレクトリのパス
     */
    private String getReceiptDir() {
        String dirPath = null;
        try {
            // Returns the path with a trailing slash so file names can be appended directly, and
            // creates the directory on first use.
            dirPath = context.getFilesDir().getAbsolutePath() + "/gb/";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (true == dir.mkdirs()) {
                    SgpLog.debug(TAG, "dir.mkdirs success");
                }
            }
        } catch (SecurityException e) {
            SgpLog.debug(TAG, "SecurityException " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            SgpLog.debug(TAG, "Exception " + e.getMessage());
            e.printStackTrace();
        }
        return dirPath;
    }

    /**
     * 購入済みの購入データ情報を保存します.
     * 
     * @param receiptData
     *            購入データ(JSON形式)
     * @param productId
     *            商品ID
     * @return 保存に成功した場合は0を、同じ商品IDの購入データが既に保存されている場合は1を、保存に失敗した場合は-1を返します.
     */
    @SuppressLint("DefaultLocale")
    public int saveReceiptData(String receiptData, String productId) {
        SgpLog.debug(TAG, "saveReceiptData title = " + productId);
        try {
            // The duplicate check reads and decodes every saved file through getReceipts; a match
            // returns 1 without writing.
            if (null != getReceipts().get(productId)) {
                // すでに同じproductIdの購入履歴があれば、購入履歴保存はしない
                return 1;
            }
            // While the save runs, sendCount above zero makes setListener return early. The
            // finally block resets it to 0 on every outcome.
            sendCount = 1;
            byte binaryReceiptData[] = null;

            // ファイルに保存する購入情報作成(商品IDと購入データをタブで区切る)
            StringBuffer sb = new StringBuffer();
            // Each stored record is the productId, a tab, then the receipt. Readers split the
            // record at the first tab.
            sb.append(productId + "\t");
            sb.append(receiptData);

            try {
                binaryReceiptData = sb.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                SgpLog.debug(TAG, "saveReceiptData UnsupportedEncodingException");
                e.printStackTrace();
            }

            if (null != binaryReceiptData) {
                // XOR処理
                for (int i = 0; i < binaryReceiptData.length; i++) {
                    // The int constant is -1, so each byte has all its bits flipped, e.g. 0x41
                    // becomes 0xBE. Running the same loop when reading restores the original
                    // bytes.
                    binaryReceiptData[i] ^= 0xFFFFFFFF;
                }

                // 購入情報用ファイルの出力処理
                long tick = Calendar.getInstance().getTimeInMillis();
                String filePath = getReceiptDir();
                // The file name is the millisecond clock value, e.g. a tick of 12345 gives
                // "<dir>12345.dat".
                String fileName = String.format(Locale.US, "%s%d.dat", filePath, tick);
                SgpLog.debug(TAG, "fileName = " + fileName);

                FileOutputStream fileOutputStream = new FileOutputStream(fileName);
                fileOutputStream.write(binaryReceiptData);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            SgpLog.debug(TAG, "saveReceiptData Exception");
            e.printStackTrace();
            // Any exception, including a failed file write, returns -1.
            return -1;
        } finally {
            sendCount = 0;
        }
        // A successful save clears the rejection flag from any earlier batch.
        receiptRejected = false;
        SgpLog.debug(TAG, "saveReceiptData return 0");
        return 0;
    }

    /**
     * 購入情報登録APIのURLを取得します.
     * 
     * @return 購入情報登録APIのURL
     */
    public String getPurchaseApiUrl() {
        SgpLog.debug(TAG, "createPurchaseAPI");

        return config.getGsPurchasePath();
    }

    public String buildReceiptJson(Purchase purchase, String details) {
        SgpLog.debug(TAG, "makeData purchase.sku = " + purchase.getSku() + " price = " + details);

        StringBuffer output = null;
        try {
            // サーバへ送る為の購入情報作成
            output = new StringBuffer();

            // Strips the leading non-digits to get the price, and the rest is the unit. For
            // "¥1,200" the price is "1,200", then "1200" after the commas are removed, and the
            // unit is "¥", which is URL-encoded as "%C2%A5".
            String currency_price = details.replaceFirst("^[^0-9]+", "");
            String currency_unit = details.replace(currency_price, "");
            currency_price = currency_price.replaceAll(",", "");
            SgpLog.debug(TAG, "makeData price = " + details + " currency_unit = " + currency_unit
                    + " currency_price = " + currency_price);
            // start JSON
            output.append("{");
            // The JSON is built by hand with no escaping. signature_items is inserted without
            // quotes, so it must already be a valid JSON value.
            output.append("\"currency_price\":\"").append(currency_price).append("\"");
            output.append(",\"currency_unit\":\"").append(urlEncode(currency_unit, "UTF-8"))
                    .append("\"");
            output.append(",\"quantity\":\"").append("1").append("\"");
            output.append(",\"signature_items\":").append(purchase.signatureItems);
            output.append(",\"signature\":\"").append(purchase.signature).append("\"");
            output.append(",\"product_id\":\"").append(purchase.productId).append("\"");
            // finish JSON
            output.append("}");
            SgpLog.info(TAG, "makeData = " + output.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, e.g. a null details string, yields null instead of a body.
            return null;
        }
        return output.toString();
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.solrodex.sgp.billing.SgpReceiptSender#setListener(com.solrodex
     * .sgp.billing.SgpReceiptSender.OnReceiptSenderListener)
     */
    @Override
    public void setListener(OnReceiptSenderListener receiptSenderListener) {
        SgpLog.debug(TAG, "sendGMReceiptData");
        // If a batch or save is still in progress, the call returns without replacing the
        // listener.
        if (sendCount > 0) {
            return;
        }
        this.receiptSenderListener = receiptSenderListener;
        receiptRejected = false;

        // 端末がネットワークに接続されているかを問い合わせ
        if (SgpUtility.isNetworkConnected(context) == false) {
            SgpLog.debug(TAG, "sendReceiptData connected false");
            return;
        }

        try {
            // レシート保存ファイルからデータを取り出して、送信する
            File f = new File(getReceiptDir());
            File[] list = f.listFiles();
            // 送信回数カウント用変数へリスト数を設定する
            sendCount = list.length;
            fileCount = sendCount; // ここだけは0にならないので、リスト数を退避
            SgpLog.debug(TAG, "mFileCount = " + fileCount);
            for (int i = 0; i < list.length; i++) {
                FileInputStream fileInputStream = new FileInputStream(list[i]);

                if (fileInputStream != null) {
                    // 読み込みデータのバッファ変数
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte buffer[] = new byte[1];
                    byte binaryReceiptData[] = null;
                    // Reads one byte at a time into the buffer until end of file.
                    while (fileInputStream.read(buffer) > 0) {
                        baos.write(buffer);

                    }
                    baos.close();
                    fileInputStream.close();
                    binaryReceiptData = baos.toByteArray();
                    String stringReceiptData = null;
                    if (null != binaryReceiptData) {
                        // XOR処理
                        for (int j = 0; j < binaryReceiptData.length; j++) {
                            binaryReceiptData[j] ^= 0xFFFFFFFF;
                        }
                        // 先頭のタイトルを読み取るため一時的にStringに変換
                        stringReceiptData = new String(binaryReceiptData, "UTF-8");
                        int count = stringReceiptData.indexOf("\t");
                        // Only the part after the first tab, the receipt, is sent. If there is no
                        // tab, indexOf gives -1 and substring(0) keeps the whole string.
                        stringReceiptData = stringReceiptData.substring(count + 1);

                    }
                    if (null != stringReceiptData) {
                        sendReceiptTask(receiptSenderListener, list[i].getAbsolutePath(),
                                stringReceiptData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String urlEncode(String aText, String aEncoding) {
        String result = null;
        try {
            // Returns null when the encoding name is not supported.
            result = URLEncoder.encode(aText, aEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.solrodex.sgp.billing.SgpReceiptSender#getReceipts()
     */
    @Override
    public HashMap<String, String> getReceipts() {
        // Keyed by productId, so a later file with the same id replaces an earlier one in the map.
        HashMap<String, String> hash = new HashMap<String, String>();
        // レシート保存ファイルからデータを取り出してHashmapに変換する
        File f = new File(getReceiptDir());
        File[] list = f.listFiles();

        try {
            for (int i = 0; i < list.length; i++) {
                SgpLog.debug(TAG, "getReceiptDataHash list[i].getName() = " + list[i].getName());
                FileInputStream fileInputStream = new FileInputStream(list[i]);
                if (fileInputStream != null) {
                    // 読み込みデータのバッファ変数
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte buffer[] = new byte[1];
                    byte binaryReceiptData[] = null;
                    while (fileInputStream.read(buffer) > 0) {
                        baos.write(buffer);
                    }
                    baos.close();
                    fileInputStream.close();
                    binaryReceiptData = baos.toByteArray();
                    String stringReceiptData = null;
                    String title = null;
                    if (null != binaryReceiptData) {
                        // XOR処理
                        for (int j = 0; j < binaryReceiptData.length; j++) {
                            binaryReceiptData[j] ^= 0xFFFFFFFF;
                        }
                        // 先頭のタイトルを読み取るため一時的にStringに変換
                        stringReceiptData = new String(binaryReceiptData, "UTF-8");
                        int count = stringReceiptData.indexOf("\t");
                        // A record with no tab makes substring(0, -1) throw, which ends the loop;
                        // the entries read so far are still returned.
                        title = stringReceiptData.substring(0, count);
                        stringReceiptData = stringReceiptData.substring(count + 1);

                    }
                    hash.put(title, stringReceiptData);
                }
            }
        } catch (Exception e) {
            SgpLog.debug(TAG, "getReceiptDataHash Exception");
            e.printStackTrace();
        }
        return hash;
    }
}
