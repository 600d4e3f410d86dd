/*
 * Adds nothing to GameFragment, so vivo uses the base fragment unchanged.
 */
package com.dalrevex.hybrid.game.debugger.vendor.vivo;

import com.dalrevex.hybrid.game.debugger.fragment.GameFragment;

public class GameFragmentVivo extends GameFragment {
}
