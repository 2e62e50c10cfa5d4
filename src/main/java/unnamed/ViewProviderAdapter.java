package unnamed;

import android.view.View;

/**
 * Supplies the panel's content view.
 */
class ViewProviderAdapter implements ViewSupplier {
    final ControlHost host;
    final PanelHost panel;
    
    ViewProviderAdapter(ControlHost host, PanelHost panel) {
        this.host = host; 
        this.panel = panel;
    }
    
    @Override
    public View getView() {
        // Fetches the panel's content view on each call instead of caching it.
        return panel.getContentView();
    }

}
