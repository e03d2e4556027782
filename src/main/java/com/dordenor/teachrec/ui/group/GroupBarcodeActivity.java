/*
 * Shows the "content" intent extra as a square QR code, sized to 80% of the display's real width,
 * with the "title" extra as its caption.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.teachrec.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.glxn.qrgen.android.QRCode;

public class GroupBarcodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_barcode);

        String content = getIntent().getStringExtra("content");
        String title = getIntent().getStringExtra("title");
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize gives the full display size, including areas taken by system bars.
        display.getRealSize(outPoint);
        // For example, a 1080 px wide display gives an 864 px square code.
        int width = (int) (outPoint.x * 0.8);

        // Without content, neither the image nor the title is set.
        if (content != null) {
            // QRGen writes the encoded image bytes to a stream, which are decoded back into a
            // Bitmap for the ImageView.
            ByteArrayOutputStream out = QRCode.from(content).withSize(width, width).stream();
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            Bitmap img = BitmapFactory.decodeStream(in);
            ImageView imgBarcode = (ImageView) findViewById(R.id.img_barcode);
            imgBarcode.setImageBitmap(img);

            TextView barcodeTitle = (TextView) findViewById(R.id.barcode_title);
            barcodeTitle.setText(title);
        }
    }
}
