/*
 * Shows a user's usage against the global quota as a "Quota" group of seven text values, built
 * from a GlobalQuota and a UserInfo set on the bean before initialization. Counters that have a
 * limit are printed as "current/limit", and the others as a single number. Byte amounts get a " B"
 * suffix. Both objects are required: if either is null, the group is skipped and only the cleared,
 * empty child list remains.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;

public class GlobalQuotaUserInfoBean extends WebBeanImpl {
    GlobalQuota globalQuota;
    UserInfo userInfo;

    public GlobalQuotaUserInfoBean(Context context) {
        super(context);
    }

    public GlobalQuota getGlobalQuota() {
        return globalQuota;
    }

    public void setGlobalQuota(GlobalQuota globalQuota) {
        this.globalQuota = globalQuota;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    protected void initializeBean(Context context, Object dataObject) throws InitializationException {
        // Clearing first keeps a repeated initialization from stacking several quota groups.
        childList.clear();
        if ((globalQuota != null) && (userInfo != null)) {
            Group quotaGroup = new Group(context);
            quotaGroup.setName("quotaGroup");
            quotaGroup.setCaption("Quota");
            addWebBean(quotaGroup);

            WebBeanValue free = new WebBeanValue(context);
            free.setCaption("free");
            free.setName("free");
            free.setValue(userInfo.free + " B");
            quotaGroup.addWebBean(free);

            WebBeanValue used = new WebBeanValue(context);
            used.setCaption("used");
            used.setName("used");
            // This pairs the user's usage with the global maximum, so used 1024 and maxDiskUsage
            // 4096 give "1024/4096 B".
            used.setValue(userInfo.used + "/" + globalQuota.maxDiskUsage + " B");
            quotaGroup.addWebBean(used);

            WebBeanValue files = new WebBeanValue(context);
            files.setCaption("files");
            files.setName("files");
            // Files and directories carry no unit, so 3 files against a limit of 100 show as
            // "3/100".
            files.setValue(userInfo.files + "/" + globalQuota.maxFiles);
            quotaGroup.addWebBean(files);

            WebBeanValue dirs = new WebBeanValue(context);
            dirs.setCaption("directories");
            dirs.setName("directories");
            dirs.setValue(userInfo.directories + "/" + globalQuota.maxDirectories);
            quotaGroup.addWebBean(dirs);

            WebBeanValue upload = new WebBeanValue(context);
            upload.setCaption("upload");
            upload.setName("upload");
            // Upload and download are shown on their own, with no quota limit beside them.
            upload.setValue(userInfo.upload + " B");
            quotaGroup.addWebBean(upload);


            WebBeanValue download = new WebBeanValue(context);
            download.setCaption("download");
            download.setName("download");
            download.setValue(userInfo.download + " B");
            quotaGroup.addWebBean(download);

            WebBeanValue maxFileLength = new WebBeanValue(context);
            maxFileLength.setCaption("maximum file length");
            maxFileLength.setName("maxFileLength");
            // This is the only value taken from the quota alone, with no user figure to compare.
            maxFileLength.setValue(globalQuota.maxFileLength + " B");
            quotaGroup.addWebBean(maxFileLength);

        }

        // initialize children WebBeans of bean
        super.initializeBean(context,dataObject);
    }
}
