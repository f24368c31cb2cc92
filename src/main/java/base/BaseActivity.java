/*
 * Base activity whose setBodyView pads a content view by the window's top inset, keeping it below
 * the status bar.
 */
package base;

import android.app.Activity;
import android.view.View;

public class BaseActivity extends Activity {

    // 内容区域保持在状态栏之下
    public void setBodyView(View body) {
        body.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
            // Returned unconsumed, so child views still receive the same insets.
            return insets;
        });
    }
}
