/*
 * Receives the id of the asynchronously loaded day or night overlay texture and stores it as the
 * primary texture.
 */
package unnamed;

class PrimaryTextureListener implements ValueListener {
    final MapOverlayRenderer renderer;

    PrimaryTextureListener(MapOverlayRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValue(int textureId) {
        renderer.primaryTexture = textureId;
    }
}
