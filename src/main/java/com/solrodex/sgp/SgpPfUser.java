/*
 * Holds one platform user's identifiers and two flags, and moves them between components as a
 * Parcelable. It can be built from a server JSON entry, which requires non-empty termId and
 * authCode, or from explicit values. Every constructor except the Parcel one first calls
 * clearData, so unset fields start null and both flags start false. writeToParcel and the private
 * Parcel constructor must write and read the same seven values in the same order, and CREATOR is
 * what Android uses to rebuild an instance from a Parcel.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class store a user information.
 */
public class SgpPfUser implements Parcelable {

	private static final String TAG = SgpPfUser.class.getSimpleName();

	private String termId = null;             //!<ユーザID
	private String authCode = null;           //!<オーソリコード
	private String googleId = null;           //!<GoogleアカウントのID
	private String facebookId = null;         //!<FacebookアカウントのID
	private String invitationCode = null;     //!<招待ID
	private boolean changed = false;          //!<ユーザーアカウント変更フラグ
	/**
	 * This flag is public, so callers such as SgpPlay read it directly; only the five-argument and
	 * Parcel constructors set it from input, and the JSON and four-argument constructors leave it
	 * false.
	 */
	public boolean continueFlag = false; //!<連携アカウント利用中継続利用フラグ

	/**
	 * ユーザー情報を作成する.
	 * @param data
	 * @throws JSONException
	 */
	public SgpPfUser(JSONObject data) throws JSONException {

		clearData();
		SgpLog.debug(TAG, "SgpPfUser pattern1 json = " + data.toString(4));

		// data.get throws JSONException when a key is absent, so a missing termId or authCode
		// fails before the emptiness checks, while a present but empty value fails at the check
		// instead; the casts assume string values.
		termId = (String)data.get("termId");
		if (!SgpUtility.isNotEmpty(termId)) {
			throw new JSONException("termId is null");
		}

		authCode = (String)data.get("authCode");
		if (!SgpUtility.isNotEmpty(authCode)) {
			throw new JSONException("authCode is null");
		}

		// Optional fields are read only when present and stay null otherwise; the Facebook id is
		// read from the key "facebook_id".
		if (data.has("googleId")) {
			googleId = (String)data.get("googleId");
		}
		if (data.has("invitationCode")) {
			invitationCode = (String)data.get("invitationCode");
		}

		if (data.has("facebook_id")) {
			facebookId = (String)data.get("facebook_id");
		}

	}

	public SgpPfUser(String termId, String authCode, String googleId, String facebookId) {
		clearData();
		SgpLog.debug(TAG, "SgpPfUser pattern2 termId = " + termId + " authCode = " + authCode
				+ " googleId = " + googleId + " facebookId = " + facebookId);
		this.termId = termId;
		this.authCode = authCode;
		this.googleId = googleId;
		this.facebookId = facebookId;
		// This constructor has no parameter for the invitation code, so objects built this way
		// always carry null for it.
		this.invitationCode = null;
		setChanged(false);
		continueFlag = false;
	}

	public SgpPfUser(String termId, String authCode, String googleId, String facebookId,
		boolean continueFlag) {
		clearData();
		SgpLog.debug(TAG, "SgpPfUser pattern3 termId = " + termId + " authCode = " + authCode
				+ " googleId = " + googleId + " facebookId = " + facebookId + " continueFlg "
				+ continueFlag);
		this.termId = termId;
		this.authCode = authCode;
		this.googleId = googleId;
		this.facebookId = facebookId;
		this.invitationCode = null;
		setChanged(false);
		this.continueFlag = continueFlag;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: five strings, then changed and
	 * continueFlag as ints where 1 means true; clearData is not needed because every field is
	 * assigned here.
	 */
	private SgpPfUser(Parcel in) {
		this.termId = in.readString();
		this.authCode = in.readString();
		this.googleId = in.readString();
		this.facebookId = in.readString();
		this.invitationCode = in.readString();
		setChanged(in.readInt() == 1);
		this.continueFlag = in.readInt() == 1;
	}
	/**
	 * データの初期化をする.
	 */
	public void clearData(){

		SgpLog.debug(TAG, "crearData()");

		this.termId = null;
		this.authCode = null;
		this.googleId = null;
		this.facebookId = null;
		this.invitationCode = null;

		setChanged(false);
		this.continueFlag = false;
	}

	/**
	 * ユーザ情報の変更状況を設定する.
	 * @param changed
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * ユーザ情報の変更状況を取得する.
	 * @return
	 */
	public boolean getChanged() {
		return changed;
	}

	/**
	 * ユーザIDを取得する
	 * @return ユーザID
	 */
	public String getTermId(){
		return this.termId;
	}

	/**
	 * オーソリIDを取得する
	 * @return オーソリID
	 */
	public String getAuthCode(){
		return this.authCode;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	/**
	 * GoogleIDを取得する
	 * @return GoogleID
	 */
	public String getGoogleId(){
		return this.googleId;
	}

	/**
	 * FacebookIDを取得する
	 * @return FacebookID
	 */
	public String getFacebookId(){
		return this.facebookId;
	}

	/**
	 * 招待IDを取得する
	 * @return 招待ID
	 */
	public String getInvitationCode(){
		return this.invitationCode;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// The whole text is built by concatenation and passed as the single %s argument, so the
		// format string only copies it; authCode appears in the output.
		return String.format(Locale.US, "%s", "termId :" + this.termId + ", authCode :" + this.authCode +
				", googleId :" + this.googleId + ", facebookId : " + this.facebookId + ", invitationId : " +
				this.invitationCode + ", isChange :" + this.getChanged() + ",isContinue :" + this.continueFlag);
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.termId);
		dest.writeString(this.authCode);
		dest.writeString(this.googleId);
		dest.writeString(this.facebookId);
		dest.writeString(this.invitationCode);
		dest.writeInt(this.getChanged() ? 1 : 0);
		dest.writeInt(this.continueFlag ? 1 : 0);
	}
	public static final Parcelable.Creator<SgpPfUser> CREATOR =
	new Parcelable.Creator<SgpPfUser>() {
		@Override
		public SgpPfUser createFromParcel(Parcel in) {
			return new SgpPfUser(in);
		}

		@Override
		public SgpPfUser[] newArray(int size) {
			return new SgpPfUser[size];
		}
	};
}
