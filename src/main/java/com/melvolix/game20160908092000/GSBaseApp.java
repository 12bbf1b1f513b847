/*
 * initialWithPack stores the installed package's versionCode in version as a decimal string. A
 * null manager, or a lookup failure (which is logged), leaves version as it was.
 */
package com.melvolix.game20160908092000;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GSBaseApp {
	public String version;
	public GSBaseApp(){}
	public void initialWithPack(PackageManager  packageManager ,String packageName) {
		if(null!=packageManager){
			try{
				PackageInfo packInfo = packageManager.getPackageInfo(packageName,0);
				if(null!=packInfo)
				{
					this.version = String.valueOf(packInfo.versionCode);
				}
			}catch(Exception e){
				String errorMsg = "获取App版本信息失败:"+"\n"+e.toString();
				GSBaseLog.error(errorMsg);
			}
		}
	}
}
