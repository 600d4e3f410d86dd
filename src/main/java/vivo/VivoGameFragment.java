/*
 * Uses every GameFragment behavior unchanged; this subclass declares no members.
 */
package vivo;

import game.debugger.ui.GameFragment;

public class VivoGameFragment extends GameFragment {
}
