package app.adinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DeviceInfoUtil {

	/**
	 * 안드로이드 디바이스 아이디값 받기(광고아이디)
	 * 
	 * @return 광고아이디, 실패 시 null
	 */
	public static String getAdId(Context context) {
		// Any failure, including a call from the main thread or a missing Play package, is logged
		// and yields null.
		AdvertisingIdClient.AdInfo adInfo = null;
		String adId = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingInfo(context);
			// AdvertisingId 이용
			adId = adInfo.getAdvertisingId();

		} catch (Exception e) {
			// 진입 제대로 안된 경우 예외처리
			Log.e("ohcLog", "DeviceInfoUtil.getAdId : " + e.toString());
		}

		return adId;

	}

	/**
	 * 
	 * 앱 META DATA 값 조회, 실패 시 null
	 * 
	 */
	public static String getMetaData(Context context, String key) {
		String value = null;

		try {
			// A manifest without meta-data leaves metaData null. The resulting exception is
			// caught, so null is returned, the same as for an absent key.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			value = ai.metaData.getString(key);
		} catch (Exception e) {
			Log.e("ohcLog", "DeviceInfoUtil.getMetaData : " + e.toString());
		}

		return value;
	}

}
