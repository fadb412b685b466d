/*
 * Each test calls PayMgr as the engine would and sets the result or reply APMidasPayAPI gives
 * next. After the main looper runs, it checks the request built, the toast shown and the events
 * sent to the engine.
 */
package com.tencent.tmgp.ibd;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pay.api.APPayResponseInfo;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import com.tencent.midas.api.request.APMidasNetRequest;
import com.tencent.midas.api.request.APMidasSubscribeRequest;
import com.tencent.msdk.SignIn;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PayMgrTest extends GameTestBase {

	private static List<String> event(String event) {
		// Events reach the engine as NativeCallBack_SendAsynEvent lines in its printed output.
		return asList("NativeCallBack_SendAsynEvent(" + event + ")");
	}

	private void assertToastAndEvents(String toast, List<String> events) {
		// Idles first because results are posted to the main thread.
		idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(events, takeEngineCalls());
	}

	@Test
	public void buyChips() {
		app.mPayMgr.JavaCallback_Midas_BuyChip(60);
		// With no result set, the purchase fails.
		assertToastAndEvents("Buying chips failed", event("str_midas_buy_failed"));
		APMidasGameRequest request = (APMidasGameRequest) APMidasPayAPI.lastRequest;
		// The amount is sent as a string.
		assertEquals("60", request.saveValue);
		assertEquals(R.drawable.yuanbao, request.resId);

		APMidasPayAPI.setNextResult(0);
		app.mPayMgr.JavaCallback_Midas_BuyChip(60);
		assertToastAndEvents("Chips bought", event("str_midas_buy_done"));

		APMidasPayAPI.setNextResult(2);
		app.mPayMgr.JavaCallback_Midas_BuyChip(60);
		// Result 2 shows as cancelled, but the engine still gets the failure event.
		assertToastAndEvents("Purchase cancelled", event("str_midas_buy_failed"));
	}

	@Test
	public void paidGameServicePurchaseIsDone() {
		APPayResponseInfo info = new APPayResponseInfo();
		info.resultCode = 0;
		app.mPayMgr.PayGameServiceCallBack(info);
		idle();
		assertEquals(event("str_midas_buy_done"), takeEngineCalls());
	}

	@Test
	public void zoneIdAndPlatformGoIntoTheRequest() {
		app.mPayMgr.JavaCallback_MidasSetZoneID(12);
		// Zone 0 leaves the earlier zone in place, and the request keeps 12.
		app.mPayMgr.JavaCallback_MidasSetZoneID(0);
		// Platform 2 takes the second token with wc_actoken, and platform 1 takes the first with
		// kp_actoken.
		SignIn.signIn(2, "open-1", "", "qq-token", "wx-token", "", "pf-1", "pfkey-1");
		app.mPayMgr.JavaCallback_Midas_BuyChip(6);
		idle();
		APMidasGameRequest request = (APMidasGameRequest) APMidasPayAPI.lastRequest;
		assertEquals(asList("12", "open-1", "wx-token", "wc_actoken", "pf-1", "pfkey-1"), asList(request.zoneId,
				request.openId, request.openKey, request.sessionType, request.pf, request.pfKey));

		SignIn.signIn(1, "open-1", "", "qq-token", "wx-token", "", "pf-1", "pfkey-1");
		app.mPayMgr.JavaCallback_Midas_BuyChip(6);
		idle();
		request = (APMidasGameRequest) APMidasPayAPI.lastRequest;
		assertEquals(asList("12", "qq-token", "kp_actoken"), asList(request.zoneId, request.openKey, request.sessionType));
	}

	@Test
	public void vipOnlyOnQQ() {
		// When signed in with platform 0, no VIP request is made.
		app.mPayMgr.JavaCallback_Midas_BuyVip(1, 0);
		idle();
		assertFalse(APMidasPayAPI.lastRequest instanceof APMidasMonthRequest);

		SignIn.signIn(1, "open-1", "", "qq-token");
		app.mPayMgr.JavaCallback_Midas_BuyVip(1, 0);
		// A failed VIP purchase shows a toast but sends no event.
		assertToastAndEvents("Buying VIP failed", asList());
		assertVip("LTMCLUB", 1, "QQ VIP");
		app.mPayMgr.JavaCallback_Midas_BuyVip(2, 0);
		idle();
		assertVip("CJCLUBT", 1, "QQ Super VIP");
		// A second argument of 1 turns the super VIP purchase into the upgrade, with service type
		// 3.
		app.mPayMgr.JavaCallback_Midas_BuyVip(2, 1);
		idle();
		assertVip("CJCLUBT", 3, "Upgrade to QQ Super VIP");

		APMidasPayAPI.setNextResult(0);
		app.mPayMgr.JavaCallback_Midas_BuyVip(1, 0);
		assertToastAndEvents("VIP bought", event("str_midas_buy_qqvip_done"));
	}

	private static void assertVip(String serviceCode, int serviceType, String serviceName) {
		APMidasMonthRequest request = (APMidasMonthRequest) APMidasPayAPI.lastRequest;
		assertEquals(asList(serviceCode, serviceType, serviceName, "qq-token"),
				asList(request.serviceCode, request.serviceType, request.serviceName, request.openKey));
	}

	@Test
	public void subscribe() {
		// An empty service code sends no subscribe request.
		app.mPayMgr.JavaCallback_Midas_BuySubScribe("", "product-1");
		idle();
		assertFalse(APMidasPayAPI.lastRequest instanceof APMidasSubscribeRequest);

		app.mPayMgr.JavaCallback_Midas_BuySubScribe("service-1", "product-1");
		idle();
		APMidasSubscribeRequest request = (APMidasSubscribeRequest) APMidasPayAPI.lastRequest;
		// The remark is the offer id with a fixed prefix.
		assertEquals(asList("service-1", "product-1", "Subscription", "mvip.youxi.inside.wjzj_YOUR_MIDAS_OFFER_ID"),
				asList(request.serviceCode, request.productId, request.serviceName, request.remark));
	}

	@Test
	public void queryMp() {
		// present_level [10,1,50,5,100] is read back as 10, 1, 50, 5, dropping the trailing
		// unpaired value.
		APMidasPayAPI.setNextNetReply("{\"ret\":0,\"rate\":10,\"firstsave_present_count\":2,\"first_save_flag\":1,"
				+ "\"list\":[10,50,100],\"present_level\":[10,1,50,5,100],\"begin_time\":\"b\",\"end_time\":\"e\","
				+ "\"mp_info\":{\"first_mpinfo_ex\":{\"title\":\"T\"},\"utp_mpinfo\":[{\"num\":1,\"send_type\":2,"
				+ "\"send_rate\":3,\"send_num\":4,\"send_ext\":\"x\"}],\"actset_id\":\"A\"}}");
		app.mPayMgr.JavaCallback_Midas_QueryMp();
		idle();
		assertEquals(APMidasNetRequest.NET_REQ_MP, ((APMidasNetRequest) APMidasPayAPI.lastRequest).reqType);
		assertEquals(event("str_midas_get_mp_info_done"), takeEngineCalls());
		PayMgr.MidasMpInfo info = app.mPayMgr.JavaCallback_Midas_GetMpInfo();
		assertEquals(asList(0, 10, 2, 1), asList(info.m_iRet, info.m_iRate, info.m_iFristSavePresentCount, info.m_iFirstSaveFlag));
		assertEquals(asList("10", "50", "100"), info.m_valueList);
		assertEquals(asList("10", "1", "50", "5"), info.m_presentList);
		assertEquals(asList("b", "e", "T", "A"), asList(info.m_strStartTime, info.m_strEndTime, info.m_strFirstMpInfoTitle, info.m_strActSetID));
		PayMgr.UtpMpInfo utp = info.m_utpMpInfos.get(0);
		assertEquals(asList(1, 2, 3, 4, "x"), asList(utp.m_iNum, utp.m_iSendType, utp.m_iSendRate, utp.m_iSendNum, utp.m_strSendExt));

		// ret 1018 sends the need-login event and empties the value list of the same info object
		// returned earlier.
		APMidasPayAPI.setNextNetReply("{\"ret\":1018}");
		app.mPayMgr.JavaCallback_Midas_QueryMp();
		idle();
		assertEquals(event("str_midas_need_login"), takeEngineCalls());
		assertEquals(0, info.m_valueList.size());

		// With no reply set, the query fails with both a toast and an event.
		app.mPayMgr.JavaCallback_Midas_QueryMp();
		assertToastAndEvents("Could not load the offers", event("str_midas_get_mp_info_failed"));

		// Stopping the MP net request sends the same failure event.
		app.mPayMgr.MidasNetStop(APMidasNetRequest.NET_REQ_MP);
		idle();
		assertEquals(event("str_midas_get_mp_info_failed"), takeEngineCalls());
	}
}
