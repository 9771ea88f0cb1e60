// Stand-in for com.kcode.lib.net.CheckUpdateTask (kcode update library). The app only uses its
// Callback; the check itself is done by UpdateWrapper.
package com.kcode.lib.net;

import com.kcode.lib.bean.VersionModel;

public class CheckUpdateTask {

    public interface Callback {
        /** Called on the main thread with the fetched model and whether it is newer than the app. */
        void callBack(VersionModel model, boolean hasNew);
    }
}
