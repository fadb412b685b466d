/*
 * Bridges the game's native layer to the Midas payment API for buying chips, VIP months and
 * subscriptions, and for querying promotion info. Entry points called from the native side only
 * post a Message to MyHandler, which is bound to the main looper, so the matching *Implement
 * method builds the request and launches Midas on the main thread. Midas reports results back
 * through the callback interfaces this class implements. Those callbacks show a Toast and send a
 * string event to the native side, either directly or through another handler message. init must
 * run first because it sets the shared mainActivity and m_hander that every other path uses.
 */
package com.tencent.tmgp.ibd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pay.api.APPayResponseInfo;
import com.pay.api.IAPPayGameServiceCallBack;
import com.fensavan.crsync.Constants;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasNetCallBack;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import com.tencent.midas.api.request.APMidasNetRequest;
import com.tencent.midas.api.request.APMidasSubscribeRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for pay results, game-service results and net results, so
 * all three callback families share its fields: the zone ids, the pending subscription codes,
 * bBuyChip and m_MidasInfo.
 */
public class PayMgr implements IAPMidasPayCallBack,IAPPayGameServiceCallBack,IAPMidasNetCallBack {

	/**
	 * Message "what" codes that MyHandler switches on; they only need to be distinct from one
	 * another within this handler.
	 */
	static final int PURCHASE_QUEST_CODE = 53714;
	static final int PURCHASE_GET_PRODUCTION_LIST = 53715;
	static final int PURCHASE_DONE_UPDATE_UI = 53716;
	static final int PURCHASE_GET_MP_INFO_DONE = 53717;
	static final int PURCHASE_VIP_QUEST_CODE = 53718;
	static final int PURCHASE_VIP_DONE_UPDATE_UI = 53719;
	static final int PURCHASE_SUBSCRIBE_QUEST_CODE = 53720;
	
	/**
	 * Also handled by MyHandler, but their cases only log (SHOW_MIDAS_DEFAULT_SHOP) or do nothing
	 * beyond logging (SHOW_WAITING_BOX).
	 */
	static final int SHOW_MIDAS_DEFAULT_SHOP = 53727;
	static final int SHOW_WAITING_BOX = 53728;
	
	/**
	 * Set only by JavaCallback_MidasSetZoneID; the qq and wx zones below stay "0" until a nonzero
	 * server id arrives.
	 */
	private String str_zone_id_by_server;
	private String str_zone_id_qq = "0";//QQ region
	private String str_zone_id_wx = "0";//WX region
	
	/**
	 * Written by JavaCallback_Midas_BuySubScribe before it posts its message and read later by
	 * BuySubScribeImplement on the handler thread, so a second call made before the first is
	 * handled overwrites both values.
	 */
	private String str_service_code;//used for subscribe
	private String str_product_id;//used for subscribe
	
	/**
	 * str_midas_offerID is a compile-time constant, so this instance initializer sees its value
	 * even though the declaration appears further down; the result is sent as the remark of VIP
	 * and subscription requests.
	 */
	private String str_aid_id_qq = "mvip.youxi.inside.wjzj_" + str_midas_offerID;
	/**
	 * Tells MidasPayCallBack which kind of purchase it is answering: true after BuyChipImplement,
	 * false after BuyVipImplement. BuySubScribeImplement leaves it unchanged, so a subscription
	 * result is reported under whichever kind ran last.
	 */
	private boolean bBuyChip = true;
	
	/**
	 * Event names passed to NativeCallBack_SendAsynEvent; the native side tells the outcome apart
	 * by these exact strings.
	 */
	private final static String str_midas_buy_done = "str_midas_buy_done";
	private final static String str_midas_buy_qqvip_done = "str_midas_buy_qqvip_done";
	private final static String str_midas_buy_failed = "str_midas_buy_failed";
	private final static String str_midas_get_mp_info_done = "str_midas_get_mp_info_done";
	private final static String str_midas_get_mp_info_failed = "str_midas_get_mp_info_failed";
	private final static String str_midas_need_login = "str_midas_need_login";
	
	private final static String str_midas_offerID = "YOUR_MIDAS_OFFER_ID";
	private final static String str_midas_sessionID_qq = "openid";
	private final static String str_midas_sessionType_qq = "kp_actoken";
	private final static String str_midas_sessionID_wx = "hy_gameid";
	private final static String str_midas_sessionType_wx = "wc_actoken";
	private static final boolean midasDebugOn = false;
	
	/**
	 * Static, so every PayMgr shares the last activity given to init.
	 */
	private static UE3JavaApp mainActivity = null;
	
	/**
	 * Created in init; any entry point called before init would dereference null here.
	 */
	public static MyHandler m_hander = null;
	
	
	/**
	 * Filled only by ParserMPInformation and handed out as the same instance by
	 * JavaCallback_Midas_GetMpInfo.
	 */
	private MidasMpInfo m_MidasInfo;
	/**
	 * Stores the activity, creates the handler, selects the release environment and initializes
	 * Midas with the current user's session. The session fields are read once here, so a later
	 * login change reaches Midas only through the per-request values the *Implement methods read
	 * again.
	 */
	public void init(UE3JavaApp uecallbackApp){
		mainActivity = uecallbackApp;
		m_hander = new MyHandler();
		
		IBApplication.getMIDASEnv();
		//设置默认环境，沙箱：sandbox(用于开发调试计费)release(用户最终环境)
		APMidasPayAPI.setEnv("release");
		APMidasPayAPI.setLogEnable(midasDebugOn);
		
		m_MidasInfo = new MidasMpInfo();
		
		///初始化支付SDK
		APMidasGameRequest initRequest = new APMidasGameRequest();
		initRequest.offerId = str_midas_offerID;
		// Local value slots: 0 is the openId, 2 and 3 are the platform-specific open keys, 5 and 6
		// are pf and pfKey; the same indices are used by every request builder below.
		initRequest.openId = mainActivity.JavaCallback_MSDKGetLocalValue(0);
		// Platform 1 selects the _qq session constants and slot 2; any other value falls to the
		// _wx constants and slot 3.
		if(mainActivity.JavaCallback_MSDKGetPlatform() == 1)
		{
			initRequest.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(2);//get from unreal
			initRequest.sessionId = str_midas_sessionID_qq;
			initRequest.sessionType = str_midas_sessionType_qq;
		}
		else{
			initRequest.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(3);//get from unreal
			initRequest.sessionId = str_midas_sessionID_wx;
			initRequest.sessionType = str_midas_sessionType_wx;
		}
		initRequest.pf = mainActivity.JavaCallback_MSDKGetLocalValue(5);
		initRequest.pfKey = mainActivity.JavaCallback_MSDKGetLocalValue(6);
		APMidasPayAPI.init(mainActivity, initRequest);
	}
	/**
	 * Zero is ignored, so the zones keep their previous value ("0" at start). For example, a
	 * server id of 12 sets both the qq and wx zones to "12".
	 */
	public void JavaCallback_MidasSetZoneID(int iServerID){
		if(iServerID != 0)
		{
			str_zone_id_by_server = ""+iServerID;
			str_zone_id_qq = str_zone_id_by_server;
			str_zone_id_wx = str_zone_id_by_server;
		}
	}
	
	/**
	 * Posts SHOW_MIDAS_DEFAULT_SHOP; the implementation it reaches only logs.
	 */
	public void JavaCallback_Midas_ShowDefaultShop(){//显示腾讯默认购买界面
		Message msg = new Message();
		msg.what = SHOW_MIDAS_DEFAULT_SHOP;
		m_hander.sendMessage(msg);
	}
	/**
	 * The chip count travels in arg1 and becomes the request's saveValue in BuyChipImplement.
	 */
	public void JavaCallback_Midas_BuyChip(int iChipNumber){
		Message msg = new Message();
		msg.what = PURCHASE_QUEST_CODE;
		msg.arg1 = iChipNumber;
		m_hander.sendMessage(msg);
	}
	/**
	 * arg1 carries the VIP level (1 or 2 are handled) and arg2 the level-up flag, which matters
	 * only for level 2.
	 */
	public void JavaCallback_Midas_BuyVip(int iVipLevel,int iLevelUp){
		Message msg = new Message();
		msg.what = PURCHASE_VIP_QUEST_CODE;
		msg.arg1 = iVipLevel;
		msg.arg2 = iLevelUp;
		m_hander.sendMessage(msg);
	}
	/**
	 * Both codes must be non-empty; otherwise only a log line is written and no purchase starts.
	 */
	public void JavaCallback_Midas_BuySubScribe(String strServiceCode,String strProductId){
		if(!"".equals(strServiceCode) && !"".equals(strProductId)){
			Message msg = new Message();
			msg.what = PURCHASE_SUBSCRIBE_QUEST_CODE;
			// The codes are stored in fields rather than the Message because BuySubScribeImplement
			// reads them from there.
			str_service_code = strServiceCode;
			str_product_id = strProductId;
			m_hander.sendMessage(msg);
		}
		else
			Constants.logger.info("midas JavaCallback_Midas_BuySubScribe strServiceCode or strProductId is null");
	}
	/**
	 * Starts the promotion-info query; the result comes back through MidasNetFinish, MidasNetError
	 * or MidasNetStop as a PURCHASE_GET_MP_INFO_DONE message.
	 */
	public void JavaCallback_Midas_QueryMp(){
		Message msg = new Message();
		msg.what = PURCHASE_GET_PRODUCTION_LIST;
		m_hander.sendMessage(msg);
	}
	
	/**
	 * Returns the shared object itself, not a copy; the next query's parse resets and refills it,
	 * so it should be read after the str_midas_get_mp_info_done event.
	 */
	public MidasMpInfo JavaCallback_Midas_GetMpInfo(){
		Constants.logger.info("midas en JavaCallback_Midas_GetMpInfo");
		return m_MidasInfo;
	}
	
	//implement methods under this line
	public void ShowMidasDefaultShopImplement(){
		// Only writes log lines; no shop is shown.
		Constants.logger.info("midas en testChips");
		Constants.logger.info("midas ShowMidasDefaultShopImplement is now unused now");
		Constants.logger.info("midas lv testChips");
	}
	
	/**
	 * Builds a game-currency request for the current platform and zone, with the amount fixed so
	 * the user cannot change it, then launches payment with this object as the result listener.
	 */
	private void BuyChipImplement(int iChipNumber){
		Constants.logger.info("midas en BuyChipImplement iChipNumber = " + iChipNumber);
		///构造支付请求
		APMidasGameRequest request = new APMidasGameRequest();
		request.offerId = str_midas_offerID;
		request.openId = mainActivity.JavaCallback_MSDKGetLocalValue(0);
		
		if(mainActivity.JavaCallback_MSDKGetPlatform() == 1)
		{
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(2);//get from unreal
			request.sessionId = str_midas_sessionID_qq;
			request.sessionType = str_midas_sessionType_qq;
			request.zoneId = str_zone_id_qq;
		}
		else{
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(3);//get from unreal
			request.sessionId = str_midas_sessionID_wx;
			request.sessionType = str_midas_sessionType_wx;
			request.zoneId = str_zone_id_wx;
		}
		
		request.pf = mainActivity.JavaCallback_MSDKGetLocalValue(5);
		request.pfKey = mainActivity.JavaCallback_MSDKGetLocalValue(6);
		request.acctType = "common";
		// For example, iChipNumber 60 becomes saveValue "60".
		request.saveValue = "" + iChipNumber;
		request.isCanChange = false;
		request.resId = R.drawable.yuanbao;
		Constants.logger.info("midas strUserID =" + request.openId
								+ "strSessionID = " + request.sessionId
								+ "strSessionType = " + request.sessionType
								+ "strZoneID = " + request.zoneId
								+ "strPf = " + request.pf);
		///发起支付
		bBuyChip = true;
		// The flag is set before launching so that MidasPayCallBack picks the chip toasts and the
		// failure event.
		APMidasPayAPI.launchPay(mainActivity, request, this);
		Constants.logger.info("midas lv BuyChipImplement");
	}
	
	/**
	 * Opens a monthly-service purchase. Only platform 1 is handled; for other platforms nothing is
	 * launched and no callback or event follows.
	 */
	private void BuyVipImplement(int iVipLevel,int iLevelUp){
		Constants.logger.info("midas en BuyVipImplement iVipLevel = " + iVipLevel);
		if(mainActivity.JavaCallback_MSDKGetPlatform() == 1)
		{
			APMidasMonthRequest request = new APMidasMonthRequest();
			request.offerId = str_midas_offerID;
			request.openId = mainActivity.JavaCallback_MSDKGetLocalValue(0);
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(2);//get from unreal
			request.sessionId = str_midas_sessionID_qq;
			request.sessionType = str_midas_sessionType_qq;
			request.zoneId = str_zone_id_qq;
			
			request.pf = mainActivity.JavaCallback_MSDKGetLocalValue(5);
			request.pfKey = mainActivity.JavaCallback_MSDKGetLocalValue(6);
			// Level 1 maps to service code LTMCLUB with type 1. Level 2 maps to CJCLUBT with type
			// 3 when iLevelUp is 1, else type 1. Any other level leaves serviceCode and
			// serviceName unset on the request.
			if(iVipLevel == 1)
			{
				request.serviceCode = "LTMCLUB";
				request.serviceName = mainActivity.getString(R.string.ib_pay_qqvip);
				request.serviceType = 1;
			}
			else if(iVipLevel == 2)
			{
				request.serviceCode = "CJCLUBT";
				if(iLevelUp == 1)
				{
					request.serviceType = 3;
					request.serviceName = mainActivity.getString(R.string.ib_pay_qqsvip_levelup);
				}
				else
				{
					request.serviceType = 1;
					request.serviceName = mainActivity.getString(R.string.ib_pay_qqsvip);
				}
			}
			request.remark = str_aid_id_qq;
			request.autoPay = false;
			// One unit per purchase, with autoPay off and the amount locked.
			request.saveValue = "1";
			request.isCanChange = false;
			request.resId = R.drawable.yuanbao;
			Constants.logger.info("midas strUserID =" + request.openId
									+ "strSessionID = " + request.sessionId
									+ "strSessionType = " + request.sessionType
									+ "strZoneID = " + request.zoneId
									+ "strPf = " + request.pf);
			Constants.logger.info("midas serviceCode =" + request.serviceCode 
									+ "serviceName = " + request.serviceName 
									+ "serviceType = " + request.serviceType
									+ "remark = " + request.remark);
			///发起支付
			bBuyChip = false;
			// Clearing the flag first routes the result to the VIP toasts and to
			// str_midas_buy_qqvip_done on success.
			APMidasPayAPI.launchPay(mainActivity, request, this);
			Constants.logger.info("midas lv BuyVipImplement");
		}
	}
	/**
	 * Builds a subscription request from the codes stored by JavaCallback_Midas_BuySubScribe and
	 * the current session, then launches it. The result arrives in MidasPayCallBack like other
	 * purchases.
	 */
	private void BuySubScribeImplement(){
		Constants.logger.info("midas en BuySubScribeImplement ");
		///构造订阅请求
		APMidasSubscribeRequest request = new APMidasSubscribeRequest();
		request.offerId = str_midas_offerID; 
		request.openId = mainActivity.JavaCallback_MSDKGetLocalValue(0);
		
		if(mainActivity.JavaCallback_MSDKGetPlatform() == 1)
		{
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(2);//get from unreal
			request.sessionId = str_midas_sessionID_qq;
			request.sessionType = str_midas_sessionType_qq;
			request.zoneId = str_zone_id_qq ;
		}
		else{
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(3);//get from unreal
			request.sessionId = str_midas_sessionID_wx;
			request.sessionType = str_midas_sessionType_wx;
			request.zoneId = str_zone_id_wx;
		}
		
		request.pf = mainActivity.JavaCallback_MSDKGetLocalValue(5);
		request.pfKey = mainActivity.JavaCallback_MSDKGetLocalValue(6);
		// These are the values stored by the most recent JavaCallback_Midas_BuySubScribe call.
		request.serviceCode = str_service_code; 
		request.serviceName = mainActivity.getString(R.string.ib_pay_subscribe);
		request.productId = str_product_id;
		request.remark = str_aid_id_qq;
		request.saveValue = "1";
		request.isCanChange = false;
		request.resId = R.drawable.yuanbao;
		
		APMidasPayAPI.launchPay(mainActivity, request, this);
		Constants.logger.info("midas  openId =" + request.openId +"\n"
								+ " sessionId = " + request.sessionId + "\n"
								+ " sessionType = " + request.sessionType + "\n"
								+ " zoneId = " + request.zoneId + "\n"
								+ " pf = " + request.pf + "\n"
								+ " serviceCode = " + request.serviceCode + "\n"
								+ " productId = " + request.productId + "\n"
								+ " saveValue = " + request.saveValue);
		Constants.logger.info("midas lv BuySubScribeImplement");
	}
	/**
	 * Sends a NET_REQ_MP query with the same session fields as the purchase requests. launchNet
	 * reports back through the IAPMidasNetCallBack methods, which compare the request type against
	 * NET_REQ_MP.
	 */
	public void GetMpImplement(){
		Constants.logger.info("midas en GetMpImplement");
		
		APMidasNetRequest request = new APMidasNetRequest();
		request.offerId = str_midas_offerID;        //向平台申请的应用id
        request.reqType = APMidasNetRequest.NET_REQ_MP;  //请求类型
        request.openId = mainActivity.JavaCallback_MSDKGetLocalValue(0);                   //用户信息
        if(mainActivity.JavaCallback_MSDKGetPlatform() == 1)
		{
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(2);		//get from unreal
			request.sessionId = str_midas_sessionID_qq;
			request.sessionType = str_midas_sessionType_qq;
			request.zoneId = str_zone_id_qq;
		}
		else{
			request.openKey = mainActivity.JavaCallback_MSDKGetLocalValue(3);		//get from unreal
			request.sessionId = str_midas_sessionID_wx;
			request.sessionType = str_midas_sessionType_wx;
			request.zoneId = str_zone_id_wx;
		}
		
        request.pf = mainActivity.JavaCallback_MSDKGetLocalValue(5);                   //用于填写平台相关信息
        request.pfKey= mainActivity.JavaCallback_MSDKGetLocalValue(6);                 //用于填写平台加密串
        
        Constants.logger.info("midas strUserID =" + request.openId
				+ "strSessionID = " + request.sessionId
				+ "strSessionType = " + request.sessionType
				+ "strZoneID = " + request.zoneId
				+ "strPf = " + request.pf);

		// This object is the net listener, so MidasNetFinish parses the reply into m_MidasInfo.
		APMidasPayAPI.launchNet(mainActivity, request, this);
		Constants.logger.info("midas lv GetMpImplement");
	}
	/**
	 * Session expired during a Midas payment: shows a Toast and forwards str_midas_need_login to
	 * the native side.
	 */
	@Override
	public void MidasPayNeedLogin() {
		Constants.logger.info("midas en MidasPayNeedLogin");
		
		///支付过程中Session过期，需要重新登录游戏帐号
		Toast.makeText(mainActivity, "MidasPayNeedLogin", Toast.LENGTH_LONG).show();
		try{
			// An UnsatisfiedLinkError means the native method is not bound; it is logged and the
			// flow continues without the event.
			mainActivity.NativeCallBack_SendAsynEvent(str_midas_need_login);
		}catch(UnsatisfiedLinkError e){
			Constants.logger.info("midas in MidasPayNeedLogin NativeCallBack_SendAsynEvent not existed maybe the unrealengine3 so is not loaded");
		}
		Constants.logger.info("midas lv MidasPayNeedLogin");
	}
	/**
	 * Maps resultCode to a Toast and, for chip purchases, to a native event through the handler. 0
	 * is success, 2 cancel, -1 and any other code failure. For VIP purchases only success produces
	 * a native event; failures and cancels only show a Toast.
	 */
	@Override
	public void MidasPayCallBack(APMidasResponse aPMidasResponse) {
		Constants.logger.info("midas en MidasPayCallBack");
		Constants.logger.info("midas resultCode:" + aPMidasResponse.resultCode);
		Constants.logger.info("midas resultMsg:" + aPMidasResponse.resultMsg);
        Constants.logger.info("midas realSaveNum:" + aPMidasResponse.realSaveNum);
        Constants.logger.info("midas payChannel:" + aPMidasResponse.payChannel);
        Constants.logger.info("midas payState:" + aPMidasResponse.payState);
        Constants.logger.info("midas provideState:" + aPMidasResponse.provideState);
        switch (aPMidasResponse.resultCode) 
        {
			// Cancel shows the same Toast for both kinds; for chips, the check after the switch
			// still sends a failure event.
			case 2:
				if(bBuyChip)
				{
					Toast.makeText(mainActivity, R.string.midas_buy_cancel, Toast.LENGTH_SHORT).show();
				}
					
				else
				{
					Toast.makeText(mainActivity, R.string.midas_buy_cancel, Toast.LENGTH_SHORT).show();
				}
				break;
			case -1:
				if(bBuyChip)
				{
					Toast.makeText(mainActivity, R.string.midas_buy_chip_failed, Toast.LENGTH_SHORT).show();
				}
					
				else
				{
					Toast.makeText(mainActivity, R.string.midas_buy_qqvip_failed, Toast.LENGTH_SHORT).show();
				}	
				break;
			// Chip success goes through the handler with arg1 1, which becomes str_midas_buy_done.
			// VIP success sends str_midas_buy_qqvip_done directly.
			case 0:
				Message msg;
				if(bBuyChip)
				{
					Toast.makeText(mainActivity, R.string.midas_buy_chip_done, Toast.LENGTH_SHORT).show();
					msg = new Message();
					msg.what = PURCHASE_DONE_UPDATE_UI;
					msg.arg1 = 1;
					m_hander.sendMessage(msg);
				}
				else
				{
					Toast.makeText(mainActivity, R.string.midas_buy_qqvip_done, Toast.LENGTH_SHORT).show();
					//send need to update to unreal
					try{
						mainActivity.NativeCallBack_SendAsynEvent(str_midas_buy_qqvip_done);
					}catch(UnsatisfiedLinkError e){
						Constants.logger.info("midas in PURCHASE_VIP_DONE_UPDATE_UI NativeCallBack_SendAsynEvent not existed maybe the unrealengine3 so is not loaded");
					}
				}
				break;
			// Any code other than 0, 2 and -1 is treated like -1.
			default:
				if(bBuyChip){
					Toast.makeText(mainActivity, R.string.midas_buy_chip_failed, Toast.LENGTH_SHORT).show();
				}
					
				else{
					Toast.makeText(mainActivity, R.string.midas_buy_qqvip_failed, Toast.LENGTH_SHORT).show();
				}
					
				break;
        }
        // Every non-zero result of a chip purchase, including cancel, posts arg1 0, which the
        // handler turns into str_midas_buy_failed. This keeps the native side from waiting on a
        // purchase that ended without success.
        if(aPMidasResponse.resultCode != 0 && bBuyChip){
        	Message msg = new Message();
        	msg.what = PURCHASE_DONE_UPDATE_UI;
        	msg.arg1 = 0;
        	m_hander.sendMessage(msg);
        }
        Constants.logger.info("midas lv MidasPayCallBack");
	}
	/**
	 * Same handling as MidasPayNeedLogin for the game-service callback interface.
	 */
	@Override
	public void PayGameNeedLogin() {
		Constants.logger.info("midas en PayGameNeedLogin");
		///支付过程中,Session过期,需要重新登录游戏帐号
		Toast.makeText(mainActivity, "PayGameNeedLogin", Toast.LENGTH_LONG).show();
		try{
			mainActivity.NativeCallBack_SendAsynEvent(str_midas_need_login);
		}catch(UnsatisfiedLinkError e){
			Constants.logger.info("midas in PayGameNeedLogin NativeCallBack_SendAsynEvent not existed maybe the unrealengine3 so is not loaded");
		}
		Constants.logger.info("midas lv PayGameNeedLogin");
	}

	/**
	 * Only code 0 counts as success; it posts PURCHASE_DONE_UPDATE_UI with arg1 1, so the native
	 * side gets str_midas_buy_done. Every other code shows a Toast with the code and sends no
	 * event.
	 */
	@Override
	public void PayGameServiceCallBack(APPayResponseInfo aPPayResponseInfo) {
		//处理支付结果
		Constants.logger.info("midas en PayGameServiceCallBack");
		Constants.logger.info("midas resultCode:" + aPPayResponseInfo.resultCode);
		switch (aPPayResponseInfo.resultCode) 
		{
			case 0:
				Constants.logger.info("midas resultMsg:" + aPPayResponseInfo.resultMsg);
				Constants.logger.info("midas realSaveNum:" + aPPayResponseInfo.realSaveNum);
		        Constants.logger.info("midas payChannel:" + aPPayResponseInfo.payChannel);
		        Constants.logger.info("midas payState:" + aPPayResponseInfo.payState);
		        Constants.logger.info("midas provideState:" + aPPayResponseInfo.provideState);
		        Toast.makeText(mainActivity, "PayGameServiceCallBack PAYRESULT_SUCC", Toast.LENGTH_LONG).show();
				Message msg = new Message();
				msg.what = PURCHASE_DONE_UPDATE_UI;
				msg.arg1 = 1;
				m_hander.sendMessage(msg);
				break;
				
			default:
				Constants.logger.info("midas resultCode = " + aPPayResponseInfo.resultCode);
				Toast.makeText(mainActivity, "PayGameServiceCallBack failed" + aPPayResponseInfo.resultCode, Toast.LENGTH_LONG).show();
				break;
		}
		Constants.logger.info("midas lv PayGameServiceCallBack");
	}
	/**
	 * Handler on the main looper, so handleMessage runs on the main thread whatever thread called
	 * sendMessage. It serves two roles: running purchase and query requests, and turning result
	 * messages into native events.
	 */
	class MyHandler extends Handler 
	{
		
		public MyHandler()
		{
			// Binding to the main looper explicitly lets init be called from a thread without its
			// own Looper.
			super(Looper.getMainLooper());
		}
		@Override
		public void handleMessage(Message msg) 
		{
			Constants.logger.info("midas in handleMessage");
			// The base Handler implementation does nothing, so this call has no effect on the
			// switch below.
			super.handleMessage(msg);
			switch(msg.what){
				case PURCHASE_QUEST_CODE:
					Constants.logger.info("midas b4 PURCHASE_QUEST_CODE");
					BuyChipImplement(msg.arg1);
					Constants.logger.info("midas af PURCHASE_QUEST_CODE");
					break;
				case PURCHASE_VIP_QUEST_CODE:
					Constants.logger.info("midas b4 PURCHASE_VIP_QUEST_CODE");
					BuyVipImplement(msg.arg1,msg.arg2);
					Constants.logger.info("midas af PURCHASE_VIP_QUEST_CODE");
					break;
				case PURCHASE_SUBSCRIBE_QUEST_CODE:
					Constants.logger.info("midas b4 PURCHASE_SUBSCRIBE_QUEST_CODE");
					BuySubScribeImplement();
					Constants.logger.info("midas af PURCHASE_SUBSCRIBE_QUEST_CODE");
					break;
				case SHOW_MIDAS_DEFAULT_SHOP:
					Constants.logger.info("midas b4 show midas default shop");
					ShowMidasDefaultShopImplement();
					Constants.logger.info("midas af show midas default shop");
					break;
				case PURCHASE_GET_PRODUCTION_LIST:
					Constants.logger.info("midas b4 PURCHASE_GET_PRODUCTION_LIST");
					GetMpImplement();
					Constants.logger.info("midas af PURCHASE_GET_PRODUCTION_LIST");
					break;
				// arg1 0 means failure and anything else success, matching what MidasPayCallBack
				// and PayGameServiceCallBack post.
				case PURCHASE_DONE_UPDATE_UI:
					Constants.logger.info("midas b4 send update ui Command ID");
					//send need to update to unreal
					try{
						if(msg.arg1 == 0)
							mainActivity.NativeCallBack_SendAsynEvent(str_midas_buy_failed);
						else
							mainActivity.NativeCallBack_SendAsynEvent(str_midas_buy_done);
					}catch(UnsatisfiedLinkError e){
						Constants.logger.info("midas in str_midas_buy_done_refresh_ui NativeCallBack_SendAsynEvent not existed maybe the unrealengine3 so is not loaded");
					}
					Constants.logger.info("midas af send update ui Command ID");
					break;
				// arg1 1 means the reply parsed with ret 0. With arg1 0, arg2 holds ret; 1018 asks
				// the native side to log in again, and any other value, including the default 0
				// from MidasNetError and MidasNetStop, reports failure.
				case PURCHASE_GET_MP_INFO_DONE:
					Constants.logger.info("midas b4 PURCHASE_GET_MP_INFO_DONE");
					//send need to update to unreal
					try{
						if(msg.arg1 == 0)
						{
							if(msg.arg2 == 1018)
								mainActivity.NativeCallBack_SendAsynEvent(str_midas_need_login);
							else 
								mainActivity.NativeCallBack_SendAsynEvent(str_midas_get_mp_info_failed);
						}
						else
							mainActivity.NativeCallBack_SendAsynEvent(str_midas_get_mp_info_done);	
					}catch(UnsatisfiedLinkError e){
						Constants.logger.info("midas in str_midas_buy_done_refresh_ui NativeCallBack_SendAsynEvent not existed maybe the unrealengine3 so is not loaded");
					}
					Constants.logger.info("midas af PURCHASE_GET_MP_INFO_DONE");
					break;
				// Only logs; no waiting box is shown.
				case SHOW_WAITING_BOX:
					Constants.logger.info("midas b4 show waiting box");
					Constants.logger.info("midas af show waiting box");
					break;
				// Forwards str_midas_buy_qqvip_done when this code is posted.
				case PURCHASE_VIP_DONE_UPDATE_UI:
					Constants.logger.info("midas b4 PURCHASE_VIP_DONE_UPDATE_UI");
					//send need to update to unreal
					try{
						mainActivity.NativeCallBack_SendAsynEvent(str_midas_buy_qqvip_done);
					}catch(UnsatisfiedLinkError e){
						Constants.logger.info("midas in PURCHASE_VIP_DONE_UPDATE_UI NativeCallBack_SendAsynEvent not existed maybe the unrealengine3 so is not loaded");
					}
					Constants.logger.info("midas af PURCHASE_VIP_DONE_UPDATE_UI");
					break;
				default:
					break;
			}
			Constants.logger.info("midas lv handleMessage");
		}
		
	}
	
	/**
	 * Only failures of the NET_REQ_MP query are reported; arg2 stays 0, so the handler sends
	 * str_midas_get_mp_info_failed rather than the login event.
	 */
	@Override
	public void MidasNetError(String errorReq, int errorCode, String errorInfo) {
		Constants.logger.info("midas MidasNetError:" + errorCode + ":" + errorInfo);
		// errorReq is compared by equals, so a null request type would throw here.
		if(errorReq.equals(APMidasNetRequest.NET_REQ_MP))
		{
			Message msg = new Message();
			msg.what = PURCHASE_GET_MP_INFO_DONE;
			msg.arg1 = 0;
			m_hander.sendMessage(msg);
			Toast.makeText(mainActivity, R.string.midas_get_mp_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For the NET_REQ_MP query, parses finishInfo into m_MidasInfo first so the data is ready
	 * before the done event is queued. It then reads ret again to pick the event.
	 */
	@Override
	public void MidasNetFinish(String finishReq, String finishInfo) {
		Constants.logger.info("midas MidasNetFinish:<" + finishReq + ">" + finishInfo);
		if(finishReq.equals(APMidasNetRequest.NET_REQ_MP))
		{
			ParserMPInformation(finishInfo);
			Message msg = new Message();
			msg.what = PURCHASE_GET_MP_INFO_DONE;
			// Starts at 1, so a reply that is not valid JSON, or has no integer "ret", is reported
			// as a failure with arg2 1.
			int ret = 1;
			try {
				JSONObject mpObj = new JSONObject(finishInfo);
				ret = mpObj.getInt("ret");
			} catch (JSONException e) {
				Constants.logger.info("midas new JSONObject failed");
				e.printStackTrace();
			}
			// For example, ret 0 posts arg1 1 and arg2 0, giving str_midas_get_mp_info_done; ret
			// 1018 posts arg1 0 and arg2 1018, giving str_midas_need_login.
			if(ret == 0){
				msg.arg1 = 1;
				msg.arg2 = ret;
			}else
			{
				msg.arg1 = 0;
				msg.arg2 = ret;//1018 for need to login
			}
			Constants.logger.info("midas msg.arg1 = " + msg.arg1 + "msg.arg2 = " + msg.arg2);
			m_hander.sendMessage(msg);
		}
	}
	/**
	 * Holds the parsed result of one NET_REQ_MP query. m_iRet mirrors the reply's ret, or stays 1
	 * when parsing fails before ret is read.
	 */
	public class MidasMpInfo{
		int m_iRet;
		int m_iFirstSaveFlag;//if this is for first save
		int m_iRate;
		int m_iFristSavePresentCount;
		public String m_strStartTime;
		public String m_strEndTime;
		public String m_strActSetID;//Used for Analytics
		/**
		 * One string per element of the reply's "list" array, in order.
		 */
		public Vector<String> m_valueList = new Vector<String>();//股数，qbi数量的新手档次的列表
		/**
		 * Flattened pairs from "present_level": even indices hold a value and the following odd
		 * index its present.
		 */
		public Vector<String> m_presentList = new Vector<String>();//赠送的比例列表
		
		public String m_strFirstMpInfoTitle;
		/**
		 * One entry per object in mp_info.utp_mpinfo.
		 */
		public Vector<UtpMpInfo> m_utpMpInfos = new Vector<UtpMpInfo>();//赠送的比例列表
	}
	/**
	 * One row of mp_info.utp_mpinfo, holding the integer fields num, send_type, send_rate and
	 * send_num, and the string send_ext.
	 */
	public class UtpMpInfo{
		public int m_iNum;
		public int m_iSendType;
		public int m_iSendRate;
		public int m_iSendNum;
		public String m_strSendExt;
	}
	/**
	 * Resets m_MidasInfo, then fills it from the JSON reply. Fields other than ret are read only
	 * when ret is 0. A JSONException stops parsing at that point and is logged; fields filled
	 * before it keep their values and the rest keep the reset values.
	 */
	private void ParserMPInformation(String finishInfo) {
		Constants.logger.info("midas en ParserMPInformation");
		
		//reset
		m_MidasInfo.m_iRet = 1;
		// Resetting before parsing keeps data from an earlier query out of a failed or partial
		// parse.
		m_MidasInfo.m_iFirstSaveFlag = 0;
		m_MidasInfo.m_iRate = 0;
		
		m_MidasInfo.m_iFristSavePresentCount = 0;
		m_MidasInfo.m_strStartTime = "";
		m_MidasInfo.m_strEndTime = "";
		m_MidasInfo.m_strActSetID = "";
		
		m_MidasInfo.m_valueList.clear();
		m_MidasInfo.m_presentList.clear();
		
		m_MidasInfo.m_strFirstMpInfoTitle = "";
		m_MidasInfo.m_utpMpInfos.clear();
		
		JSONObject mpObj;
		try {
			mpObj = new JSONObject(finishInfo);
			// getInt throws when "ret" is missing, so m_iRet then stays at 1.
			int ret = mpObj.getInt("ret");
			Constants.logger.info("midas ParserMPInformation ret =" + ret);
			m_MidasInfo.m_iRet = ret;
			if(ret == 0)
			{
				int iRate = mpObj.getInt("rate");
				Constants.logger.info("midas iRate =" + iRate);
				m_MidasInfo.m_iRate = iRate;
				
				int firstsave_present_count = mpObj.getInt("firstsave_present_count");
				Constants.logger.info("midas firstsave_present_count =" + firstsave_present_count);
				m_MidasInfo.m_iFristSavePresentCount = firstsave_present_count;
				
				int first_save_flag = mpObj.getInt("first_save_flag");
				Constants.logger.info("midas first_save_flag =" + first_save_flag);
				m_MidasInfo.m_iFirstSaveFlag = first_save_flag;
				
				// "rate", "firstsave_present_count" and "first_save_flag" above are required once
				// ret is 0, while "list" and the keys after it are optional.
				if(!mpObj.isNull("list")){
					String strValueArray = mpObj.getString("list");
					if(strValueArray != null && strValueArray.length() > 0){
						// The array is taken as its string form and the first and last characters,
						// the brackets, are stripped before splitting on commas. For example,
						// "[10,20,30]" gives "10", "20" and "30"; "[]" gives a single empty
						// string.
						strValueArray = strValueArray.substring(1,strValueArray.length() - 1);
						String[] valueArray = strValueArray.split("\\,");
						int i = 0;
						int count = valueArray.length;
						while(i < count){
							Constants.logger.info("midas valueArray value =" + valueArray[i]);
							m_MidasInfo.m_valueList.add(valueArray[i]);
							i++;
						}
					}
				}
				
				if(!mpObj.isNull("present_level")){
					String strPresentArray = mpObj.getString("present_level");
					if(strPresentArray != null && strPresentArray.length() > 0){
						strPresentArray = strPresentArray.substring(1,strPresentArray.length() - 1);
						// Elements are consumed two at a time, and an odd trailing element is
						// dropped. For example, "[6,10,30,20]" adds 6, 10, 30 and 20 as the pairs
						// (6,10) and (30,20), while "[6,10,30]" adds only 6 and 10.
						String[] presentArray = strPresentArray.split("\\,");
						int i = 0;
						int count = presentArray.length;
						// entries come in value/present pairs
						while(i + 1 < count){
							Constants.logger.info("midas value   =" + presentArray[i]);
							Constants.logger.info("midas present =" + presentArray[i + 1]);
							m_MidasInfo.m_presentList.add(presentArray[i]);
							m_MidasInfo.m_presentList.add(presentArray[i + 1]);
							i += 2;
						}
					}
				}
				if(!mpObj.isNull("begin_time")){
					String strStartTime = mpObj.getString("begin_time");
					Constants.logger.info("midas strStartTime =" + strStartTime);
					m_MidasInfo.m_strStartTime = strStartTime;
				}
				
				if(!mpObj.isNull("end_time")){
					String strEndTime = mpObj.getString("end_time");
					Constants.logger.info("midas end_time =" + strEndTime);
					m_MidasInfo.m_strEndTime = strEndTime;
				}
				
				// Inside mp_info, first_mpinfo_ex and utp_mpinfo are optional, but "actset_id" is
				// read with getString. When it is missing, the JSONException ends the parse after
				// the title and utp rows have been stored.
				if(!mpObj.isNull("mp_info")){
					JSONObject mapInfoObj = mpObj.getJSONObject("mp_info");
					if(mapInfoObj != null){
						if(!mapInfoObj.isNull("first_mpinfo_ex")){
							JSONObject first_mpinfo_exObj = mapInfoObj.getJSONObject("first_mpinfo_ex");
							if(first_mpinfo_exObj != null){
								String StrTitle = first_mpinfo_exObj.getString("title");
								Constants.logger.info("midas first_mpinfo_ex title =" + StrTitle);
								m_MidasInfo.m_strFirstMpInfoTitle = StrTitle;
							}
						}
						// Each element must carry all five keys; a missing one throws and ends the
						// parse, leaving only the rows added before it.
						if(!mapInfoObj.isNull("utp_mpinfo")){
							JSONArray utp_mpinfoArray = mapInfoObj.getJSONArray("utp_mpinfo");
							if(utp_mpinfoArray != null){
								int iIndex = 0;
								int count = utp_mpinfoArray.length();
								while(iIndex < count){
									JSONObject utp_mpinfoObj = utp_mpinfoArray.getJSONObject(iIndex);
									if(utp_mpinfoObj != null){
										UtpMpInfo utpMpInfo = new UtpMpInfo();
										
										Constants.logger.info("midas num   \t\t=" + utp_mpinfoObj.getString("num"));
										Constants.logger.info("midas send_type   \t=" + utp_mpinfoObj.getString("send_type"));
										Constants.logger.info("midas send_rate   \t=" + utp_mpinfoObj.getString("send_rate"));
										Constants.logger.info("midas send_num   \t=" + utp_mpinfoObj.getString("send_num"));
										Constants.logger.info("midas send_ext   \t=" + utp_mpinfoObj.getString("send_ext"));
										
										utpMpInfo.m_iNum = utp_mpinfoObj.getInt("num");
										utpMpInfo.m_iSendType = utp_mpinfoObj.getInt("send_type");
										utpMpInfo.m_iSendRate = utp_mpinfoObj.getInt("send_rate");
										utpMpInfo.m_iSendNum  = utp_mpinfoObj.getInt("send_num");
										utpMpInfo.m_strSendExt    = utp_mpinfoObj.getString("send_ext");
										
										m_MidasInfo.m_utpMpInfos.add(utpMpInfo);
									}
									++iIndex;
								}
							}
						}
						//used for analytics
						String strActSetID = mapInfoObj.getString("actset_id");
						Constants.logger.info("midas strActSetID =" + strActSetID);
						m_MidasInfo.m_strActSetID = strActSetID;
					}
				}
			}
		}catch (JSONException e) {
			Constants.logger.info("midas new JSONObject failed");
			e.printStackTrace();
		}
		
		Constants.logger.info("midas lv ParserMPInformation");
	}
	/**
	 * A stopped NET_REQ_MP query is reported like a net error: arg1 0 with arg2 0, which becomes
	 * str_midas_get_mp_info_failed, plus a failure Toast.
	 */
	@Override
	public void MidasNetStop(String stopReq) {
		Constants.logger.info("midas MidasNetStop");
		if(stopReq.equals(APMidasNetRequest.NET_REQ_MP))
		{
			Message msg = new Message();
			msg.what = PURCHASE_GET_MP_INFO_DONE;
			msg.arg1 = 0;
			m_hander.sendMessage(msg);
			Toast.makeText(mainActivity, R.string.midas_get_mp_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
}
