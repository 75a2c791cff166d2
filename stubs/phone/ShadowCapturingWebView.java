// Stands in for the phone's WebView renderer, which Robolectric lacks: the WebView takes the size
// its layout gives it, and capturePicture records a Picture as large as the laid-out WebView,
// filled with the background colour the app set.
package phone;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowCapturingWebView extends ShadowWebView {
    @RealObject private WebView webView;

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        webView.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthSpec),
                View.getDefaultSize(0, heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        // Only the background colour is recorded, whereas a real WebView's capturePicture draws
        // the loaded page content.
        picture.beginRecording(webView.getWidth(), webView.getHeight()).drawColor(getBackgroundColor());
        picture.endRecording();
        return picture;
    }
}
