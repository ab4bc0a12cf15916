// Stand-in for the AndPermission library (com.yanzhenjie.permission), which is not served in the form this app calls: the callback given the granted or the missing permissions.
package com.yanzhenjie.permission;

import java.util.List;

public interface Action {

    void onAction(List<String> permissions);
}
