/*
 * Runnable that removes the navigation view's background drawable; NavigationRenderer posts it to
 * the UI thread.
 */
package unnamed;

class ClearBackgroundTask implements Runnable {
	final NavigationRenderer renderer;
	@Override
	public void run() {
		renderer.view.setBackgroundResource(0);
	}
	ClearBackgroundTask(NavigationRenderer renderer) {
		this.renderer = renderer;
	}
}
