/*
 * Keeps the fragment's engineType in step with the engine radio group: radioCocos selects "cocos",
 * and any other checked id, including -1 when the group is cleared, selects "unity".
 */
package xiaomi;

import android.widget.RadioGroup;

import com.dalrevex.hybrid.game.debugger.R;

public class EngineTypeListener implements RadioGroup.OnCheckedChangeListener {
    public final XiaomiGameFragment fragment;

    public EngineTypeListener(XiaomiGameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radioCocos) {
            fragment.engineType = "cocos";
        } else {
            fragment.engineType = "unity";
        }
    }
}
