/*
 * Error handler bound to the given GameFragment as its enclosing BaseFragment instance.
 */
package game.debugger.ui;

public class ProxyListener extends BaseFragment.DebugErrorHandler {

	public final GameFragment owner;

	public ProxyListener(GameFragment owner) {
		owner.super();
		this.owner = owner;
	}
}
