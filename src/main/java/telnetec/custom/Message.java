/*
 * Start calls Start2, which calls Start3, which is empty, so Start does nothing visible.
 * TelnetecCustomMessage instead shows the same HTML-parsed thank-you text as three long toasts
 * queued one after another.
 */
package telnetec.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message {

	public static void Start(Context context){
		Start2(context);
	}
	public static void Start2(Context context){
		Start3(context);
	}
	public static void Start3(Context context){
	}
	public static void TelnetecCustomMessage(Context context){
	    Spanned text = Html
	            .fromHtml("Thanks for play!!!");
	Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
