/*
 * Holds, as public static strings, the address of every server endpoint the app calls; most are
 * built by appending a path to a shared API base. The fields are plain statics initialised in
 * declaration order, so each derived URL captures URL_COMM or URL_ALIPAY_TOP when the class loads,
 * and later assigning a new base does not change URLs already built. Some pages and payment
 * callbacks use full addresses of their own. Some entries carry fixed query strings or end with a
 * parameter name, so callers append only the value. URL_CHECKREALNAME is read from a system
 * property of its own.
 */
package com.lorrolia.sushenBike.url;

/**
 * 此类存放所有的url。
 */

public class HttpURL {

	/**
	 * Read from the system property sushenBike.url.comm when the class is first loaded, falling
	 * back to the built-in default. The base ends with a slash, so the paths below are appended
	 * without one. Only URLs concatenated from this field follow the property; entries written as
	 * full addresses keep their own host. For example, with the property set to a base B,
	 * URL_LOGIN becomes B followed by accounts/LoginUser, while URL_GETAGREEMENT stays as written.
	 */
	public static String URL_COMM = System.getProperty("sushenBike.url.comm", "http://203.0.113.24:1010/api/");

	/**
	 * 登录
	 */
	public static String URL_LOGIN = URL_COMM+"accounts/LoginUser";
	/**
	 * 注册
	 */
	public static String URL_REGISTER = URL_COMM+"accounts/CheckVerifyCode";
	/**
	 * 重置密码
	 */
	public static String URL_RESETPASSWORD = URL_COMM+"accounts/ResetPassword";
	/**
	 * 获取会员数据
	 */
	public static String URL_MEMBERSHIP = URL_COMM+"accounts/CheckMemberShip";
	/**
	 * 获取月卡数据
	 */
	public static String URL_GETCOUPONDATA = URL_COMM+"Coupon/GetCouponInfo";
	/**
	 * 开关锁
	 */
	public static String URL_LOCK = URL_COMM+"locks";
	/**
	 * 得到月卡
	 */
	public static String URL_GETMONTHCOUPON = URL_COMM+"Coupon/ReceiveMonthCard";
	/**
	 * 会员充值微信回调
	 */
	public static String URL_MEMBER_WX = URL_COMM+"payments/MemberWxNotifyUrl";
	/**
	 * 取APP骑行注意事项协议
	 */
	public static String URL_GETAGREEMENT = "http://203.0.113.24:8000/UserAgree.html";
	/**
	 * 取APP骑行注意事项押金交易信息
	 */
	public static String URL_RECHARGEDEAL = "http://203.0.113.24:8000/usercharge.html";
	/**
	 * 读取是否为机械锁
	 */
	public static String URL_MECHANICALLOCK = URL_COMM+"locks/IsMechanicalLock";
	/**
	 * 阿里充值接口
	 */
	public static String URL_ALIPAY_TOP="http://203.0.113.24:1010/";
	/**
	 * 骑行反馈H5网站
	 */
	public static String URL_H5FEEDBACK = "http://203.0.113.24:8000/index.php?m=mobile&c=board&a=index&tel=";
	/**
	 * H5登录界面
	 */
	public static String URL_GOTOHTML5LOGIN = "http://203.0.113.24:8000/9M_login.html";
	/**
	 * H5规则界面
	 */
	public static String URL_GOTOHTML5RULE = "http://203.0.113.24:8000/9M_guanyu.html";

	/**
	 * 获取验证码
	 */
	public static String URL_GETCODE = URL_COMM+"sms/SendSmsMsg";

	/**
	 * 获取是否显示广告
	 */

	public static String URL_GETSHOWAD = URL_COMM+"Advertisement/GetIsShow";

	/**
	 * 获取首页广告
	 */
	public static String URL_GETSHOWADONE = URL_COMM+"Advertisement/QueryHomeAdvertisePage";
	/**
	 * 获取广告
	 */
	public static String URL_GETSHOWADTWO = URL_COMM+"Advertisement/QueryAdvertisePage";
	/**
	 * 查询损坏单车回调金额
	 */
	public static String URL_GETBIKECALLBACK = URL_COMM+"OutstandingFee/GetOutstandingFee";
	/**
	 * 提交损坏信息
	 */
	public static String URL_PUTBADBIKEDATA = URL_COMM+"ridingrecord/SetOutstandingFee";


	/**
	 * 钱包提现
	 */
	public static String URL_WITHDRAW = URL_COMM +"accounts/UserCash";
	/**
	 * 查询提现
	 */
	public static String URL_QUERYWITHDRAW = URL_COMM +"accounts/QueryUserCash";
	/**
	 * 关锁回调接口调用
	 */
	public static String URL_CHECKLOCK = URL_COMM +"locks/CheckLockStatus";

	/**
	 * 取APP免责声明协议
	 */
	public static String URL_AGREEMENT = URL_COMM + "otherinfos/HyAgreement";

	/**
	 * 重置密码
	 */
	public static String URL_RESETPWD = URL_COMM + "accounts/ResetPassword";

	/**
	 * 检查验证码
	 */
	public static String URL_CHECKCODE = URL_COMM + "accounts/CheckVerifyCode";

	/**
	 * 获取用户信息
	 */
	public static String URL_USERDATA = URL_COMM + "accounts/GetUserInfo";


	/**
	 * 查询骑行记录
	 */
	public static String URL_QUERYCYCLING = URL_COMM+"ridingrecord/QueryRidingInfo";

	/**
	 * 查询消费记录
	 */
	public static String URL_QUERYEXPENSE = URL_COMM+"accounts/QueryConsumerInfo";

	/**
	 *  完成评价，更新骑行数据
	 */
	public static String URL_UPDATACYCLING = URL_COMM + "ridingrecord/SaveRidingInfo";


	/**
	 * 更换绑定手机号
	 */
	public static String URL_CHANGETEL = URL_COMM + "accounts/ChangeMobileTel";

	/**
	 * 提交用户意见反馈
	 */
	public static String URL_FEEDBACK = URL_COMM + "accounts/SubmitUserFeedback";

	/**
	 * 阿里充值回调函数
	 */
	public static String URL_ALIPAY = URL_ALIPAY_TOP + "AlipayPayNotify/AlipayCallback";
	/**
	 * 阿里押金充值回调函数
	 */
	public static String URL_ALIPAYD = URL_ALIPAY_TOP + "AlipayPayNotify/DepositAlipayNoticeHandle";
	/**
	 * 微信充值回调函数
	 */
	public static String URL_WXPAYD = URL_COMM + "payments/WxConfirmPay";
	/**
	 * 微信押金充值回调函数
	 */
	public static String URL_WXCASHPAYD = URL_COMM + "payments/DepositWxConfirmPay";

	/**
	 * 上传用户头像
	 */
	public static String URL_ICON = URL_COMM + "UploadFile/UploadImg";

	/**
	 * 获取头像
	 */
	public static String URL_GETICON = URL_COMM + "UploadFile/GetImg";

	/**
	 * 预约单车
	 */
	public static String URL_ORDERBIKE = URL_COMM + "Bespeak/InsertBespeak";

	/**
	 * 取消预约单车
	 */
	public static String URL_CANCELORDERBIKE = URL_COMM + "Bespeak/UpdateBespeak";
	/**
	 * 进度条查单车
	 */
	public static String URL_GetORDERBIKEB = URL_COMM + "Bespeak/QueryBespeakNow";
	/**
	 * 图标查单车
	 */
	public static String URL_GetORDERBIKEA = URL_COMM + "Bespeak/QueryBespeakBeforew";

	/**
	 * 极光注册接口
	 */

	public static String URL_JPUSH_LOGIN = URL_COMM + "JpushUser/InsertJpushUser";
	/**
	 * 锁响接口
	 */
	public static String URL_RING = URL_COMM + "locks/Sound";

	/**
	 * 关锁接口
	 */
	public static String URL_CLOSELOCK = URL_COMM + "locks/Unlock";

	/**
	 * 查询用车情况接口
	 */

	public static String URL_USINGBIKE = URL_COMM + "ridingrecord/QueryRidingInfoNow";

	/**
	 * URL_OVERTIMEBIKE
	 * 延时同步时间date接口
	 */

	public static String URL_OVERTIMEBIKE = URL_COMM + "ridingrecord/ModifyStopTime";
	/**
	 * 我的轨迹接口
	 */

	public static String URL_MYWAY = URL_COMM + "ridingrecord/GetRidingGps";

	/**
	 * 解绑警情信息
	 */

	public static String URL_CANCELJP = URL_COMM + "JpushUser/DeleteJpushUser";
	/**
	 * URL_UPCLOSEADDRESS 上传警报关锁地址
	 */
	public static String URL_UPCLOSEADDRESS = URL_COMM + "locks/UploadAddress";
	/**
	 * URL_DEPOSITLOOK 是否可以退押金
	 */

	public static String URL_DEPOSITLOOK = URL_COMM + "Refund/RetreatDeposit";
	/**
	 * URL_DEPOSITBACK 请求退押金
	 */
	public static String URL_DEPOSITBACK = URL_COMM + "Refund/RefundDeposit";

	/**
	 * 反馈上传照片接口
	 */
	public static String URL_UPBACK = URL_COMM + "UploadFile/SubmitUserFeedback";

	/**
	 * 获取自定义费用接口
	 */
	public static String URL_GETCUSTOMDEPOSIT = URL_COMM + "accounts/GetRulesDeposit";

	/**
	 * 获取提现标准图片接口
	 */
	public static String URL_GETCUSTOMSTANDARD = URL_COMM + "accounts/GetFreightBasis";

	/**
	 * 实名认证确定接口
	 */
	public static String URL_REALNAME2 = URL_COMM + "accounts/CheckRealName";
	/**
	 * 获取信用积分接口
	 */

	public static String URL_GETXINYONG = URL_COMM + "CreditScoreInfo/GetCreditInfo";


	/**
	 * 获取邀请数据接口
	 */
	public static String URL_GETINVITEDATA = URL_COMM + "InvitedUsers/GetInviterUsers";
	/**
	 * 获取地图单车数据API接口
	 */

	public static String URL_GETMYMAPDATA = URL_COMM + "GpsInfo/GetGpsInfo";
	/**
	 * 获取介绍文字接口
	 */

	public static String URL_GETCOMPANYDATA = URL_COMM + "aboutus/GetAboutUs";

	/**
	 * 获取云图查围栏接口
	 */

	public static String URL_GETCLOUDSDATA = "http://yuntuapi.amap.com/datasearch/around?";

	/**
	 * url地址，后接证件号和姓名编码参数
	 */
	public static String URL_CHECKREALNAME = System.getProperty("sushenBike.url.checkrealname", "http://api.chinadatapay.com/communication/personal/1882?key=YOUR_API_KEY");

	/**
	 * 查询活动二维码
	 */

	public static String URL_GETKMACTIVITY = URL_COMM +"ActivePage/QueryActivePage?rows=500&page=1";

	/**
	 * 查询当前骑行记录
	 */
	public static String URL_GETRECORDINFO = URL_COMM +"ridingrecord/QueryRidingInfoNow";

	/**
	 * 获取应用版本信息
	 */
	public static String URL_UPDATE = URL_COMM +"application/GetAppInfo";

/************************以下URL均为提现红包接口**************************************************************/
	/**
	 * 红包余额
	 */
	public static String URL_RIDINGREDBAGBALANCE = URL_COMM +"RidingRedBag/RidingRedBagBalance";

	/**
	 * 该接口供领取红包时调用，红包提现记录
	 */
	public static String URL_RIDINGREDBAGRECORD = URL_COMM +"RidingRedBag/RidingRedBagRecord";


	/**
	 * 红包提现记录
	 */
	public static String URL_RIDINGREDBAGWITHDRAWALSRECORD = URL_COMM +"RidingRedBag/RidingRedBagWithdrawalsRecord";


	/**
	 * 100元红包领取记录
	 */
	public static String URL_RIDINGREDBAGWITHDRAWALSRECORD100 = URL_COMM +"RidingRedBag/RidingRedBagWithdrawalsRecord100";

	/**
	 * 获取用户基本信息
	 */

	public static String URL_GETUSERINFO = URL_COMM +"accounts/GetUserInfo";
	/**
	 * 用户红包提现插入数据
	 */

	public static String URL_RIDINGREDBAGINSERT=URL_COMM +"RidingRedBag/RidingRedBagInsert";
	/**
	 * 我的top100
	 */
	public static String URL_MYTOP100 = URL_COMM +"RidingRedBag/RidingRedBagWithdrawalsRecord100User";
	/**
	 * 红包种类
	 */
	public static String URL_ACCOUNTTYPE = URL_COMM +"RidingRedBag/RidingRedBagWithdrawalsAccountClass";

	/**
	 * 获取电子围栏坐标
	 */
	public static String URL_FENCE = URL_COMM + "EleFence/GetEleFence";

	/**
	 * 获取是否在电子围栏内
	 */
	public static String URL_UPLOADLATLNG = URL_COMM + "EleFence/CheckEleFence";

	/**
	 * 查询红包是否展示
	 */
	public static String URL_CHECK_REDBAG_STATUS = URL_COMM + "RidingRedBag/GetRedbagIsShow";

	/**
	 * 支付获得的余额转入会员
	 */
	public static String URL_MEMBER_BALANCE = URL_COMM + "balance/BeMemberFromBalance";
}
