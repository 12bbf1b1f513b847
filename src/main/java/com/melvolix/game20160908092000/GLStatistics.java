/*
 * Defines string constants for statistics. Names starting kStatisticsKey_ hold keys, and names
 * starting kStatisticsParam_ hold values that go with the key whose name they extend. The class
 * holds no state and has only an empty constructor.
 */
package com.melvolix.game20160908092000;

public class GLStatistics {
	/**
	 * Key values mostly repeat the constant name after the kStatisticsKey_ prefix.
	 */
	public static final String kStatisticsKey_xiaZai_wangLuo = "xiaZai_wangLuo";
	/**
	 * The two values that go with kStatisticsKey_xiaZai_wangLuo.
	 */
	public static final String kStatisticsParam_xiaZai_wangLuo_WLAN = "WIFI";
	public static final String kStatisticsParam_xiaZai_wangLuo_WWAN = "移动网络";
	public static final String kStatisticsKey_anZhuangShiBai_jieYaShibai = "anZhuangShiBai_jieYaShibai";
	public static final String kStatisticsKey_anZhuangShiBai_xiaZaiShibai = "anZhuangShiBai_xiaZaiShibai";
	public static final String kStatisticsKey_anZhuangShiBai_xiangQing = "anZhuangShiBai_xiangQing";
	public static final String kStatisticsKey_shouJi_neiCun_zong = "shouJi_neiCun_zong";
	public static final String kStatisticsKey_shouJi_neiCun_kongXian = "shouJi_neiCun_kongXian";
	public static final String kStatisticsKey_shouJi_waiCun_zong = "shouJi_waiCun_zong";
	public static final String kStatisticsKey_shouJi_waiCun_kongXian = "shouJi_waiCun_kongXian";
	public static final String kStatisticsKey_shouJi_yunXingNeiCun_zong = "shouJi_yunXingNeiCun_zong";
	public static final String kStatisticsKey_shouJi_yunXingNeiCun_kongXian = "shouJi_yunXingNeiCun_kongXian";
	public static final String kStatisticsKey_xiaZai_youXi = "xiaZai_youXi";
	public static final String kStatisticsKey_xiaZai_suDu = "xiaZai_suDu";
	public static final String kStatisticsKey_xiaZai_shiChang = "xiaZai_shiChang";
	public static final String kStatisticsKey_anZhuangChengGong_xiangQing = "anZhuangChengGong_xiangQing ";
	public static final String kStatisticsKey_anZhuangChengGong_YouXi = "anZhuangChengGong_YouXi";
	public static final String kStatisticsKey_xiaZai_shiJianDian = "xiaZai_shiJianDian";
	public static final String kStatisticsKey_anZhuangShiBai_youXi = "anZhuangShiBai_youXi";
	public static final String kStatisticsKey_anZhuangShiBai_yuanYin = "anZhuangShiBai_yuanYin";
	/**
	 * The four values that go with kStatisticsKey_anZhuangShiBai_yuanYin. They are written in
	 * Chinese text rather than in the pinyin form the keys use.
	 */
	public static final String kStatisticsParam_anZhuangShiBai_yuanYin_jieYaShibai = "解压失败";
	public static final String kStatisticsParam_anZhuangShiBai_yuanYin_xiaZaiShibai = "下载失败";
	public static final String kStatisticsParam_anZhuangShiBai_yuanYin_anZhuangShibai = "安装失败";
	public static final String kStatisticsParam_anZhuangShiBai_yuanYin_qiTaWenTi = "其他问题";

	/**
	 * Nothing needs setting up: every member is a static constant, so an instance carries no data.
	 */
	public GLStatistics() {
		
	}
}
