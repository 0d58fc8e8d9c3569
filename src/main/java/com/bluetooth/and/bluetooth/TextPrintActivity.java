/*
 * Lets the user type text and send it to a Bluetooth printer whose address arrives as the
 * "address" intent extra. onCreate builds a PrintDataService for that address and connects at
 * once, and onPrint sends the text view's current contents.
 */
package com.bluetooth.and.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bluetooth.and.bluetooth.print.service.PrintDataService;

public class TextPrintActivity extends Activity {
    private String data;
    private TextView text;
    private PrintDataService  printDataService;
    private String  address;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_print);
        text = this.findViewById(R.id.text);
        address = getIntent().getStringExtra("address");
        printDataService = new PrintDataService(this,address);
        printDataService.connect();
    }
    public void onPrint(View view) {
        data = text.getText().toString();
    	printDataService.send(data);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Called on the PrintDataService class itself, not on the instance created in onCreate.
    	PrintDataService.disconnect();
    }
    
}
