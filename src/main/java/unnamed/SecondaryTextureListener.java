/*
 * Stores the id of the asynchronously loaded arrow texture; drawOverlay draws the arrow only when
 * it is positive.
 */
package unnamed;

class SecondaryTextureListener implements ValueListener {
    final MapOverlayRenderer renderer;

    SecondaryTextureListener(MapOverlayRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValue(int textureId) {
        renderer.secondaryTexture = textureId;
    }
}
