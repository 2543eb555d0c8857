/*
 * Builds an interstitial ad unit id from a string resource, requests an ad, shows it as soon as it
 * loads, and then opens OriginNativeActivity. The id is rebuilt by keeping the resource's first 11
 * characters and appending two slash-separated parts, each reversed and rejoined by the character
 * found at a fixed position. The ad field and the game intent are shared with the listener, which
 * starts the game when the ad is closed or fails to load.
 */
package com.obritra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obritra.heroesandcastles2.R;

import java.io.File;
import java.util.StringTokenizer;

import ru.lenovo.banner_2;

// interstitial main activity
public class Inter extends Activity {
    private String TAG = Inter.class.getSimpleName();
InterstitialAd mInterstitialAd;
    File extStore = Environment.getExternalStorageDirectory();
	String value;
	String rawValue;
	char separator;
    private TextView tex2;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        banner_2.lenovo(this);


		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

 		        //break down the unit statement to get position of seperator
            rawValue = getResources().getString(R.string.default_slot);
            value = rawValue;
            value = value.substring(11, value.length());
            // Index 16 of the remainder is index 27 of the raw string. For an invented remainder
            // "0123456789abcdef/xyz" this is '/', which is used to rejoin the parts.
            separator = value.charAt(16);
            

            
   		        
   		     String prefix = rawValue.substring(0,11);
		 		        
		 		        
		 		        //tokenize the string
		 		        int i = 0;
		 		        StringTokenizer st = new StringTokenizer(value,"/");
		 		        // The remainder must give exactly two tokens. A third throws
		 		        // ArrayIndexOutOfBoundsException, and a single token leaves str[1] null,
		 		        // so toCharArray on second fails.
		 		        String[] str = new String[2]; // if there is only 2 substrings....

		 		        // StringTokenizer skips empty tokens, so "//" counts as one split.
		 		        while(st.hasMoreTokens()) {
		 		        String k = st.nextToken();
		 		          str[i] = k;
		 		          i++;
		 		         }
		 		        String first = str[0];
		 		        String second = str[1];
		 		        //reverse string code starts here
		 		        
		 		        char[] arrayFirst = first.toCharArray();
		 		        char[] arraySecond= second.toCharArray();
		 		       char[] resultO1= new char[arrayFirst.length];   
		 		      char[] resultO2= new char[arraySecond.length];  
		 		        //reverse the result
		 		        int k1= 0;
		 		        int l=0;
		 		       // Fills resultO1 from the end of arrayFirst; the loop below does the same
		 		       // for the second part.
		 		       for(int j=arrayFirst.length-1;j>=0;j--)   
		 		       {     
		 		           resultO1[k1]=arrayFirst[j];  
		 		           k1++;
		 		       }       
		 		     for(int m=arraySecond.length-1;m>=0;m--)   
		 		       {     
		 		           resultO2[l]=arraySecond[m];  
		 		           l++;
		 		       }
		 		     String reversedFirst = new String(resultO1);
		 		     String reversedSecond = new String(resultO2);

		 		     // Continuing the example: prefix + "fedcba9876543210" + '/' + "zyx".
		 		     value = prefix+reversedFirst+separator+reversedSecond;

		        
		        mInterstitialAd = new InterstitialAd(this);
				// Final so the anonymous listener can capture it.
				final Intent gameIntent = new Intent(this, OriginNativeActivity.class);
		        mInterstitialAd.setAdUnitId(value);
		        AdRequest adRequest = new AdRequest.Builder().build();
		        mInterstitialAd.loadAd(adRequest);
		        // Set an AdListener.
		        mInterstitialAd.setAdListener(new AdListener() {
		                 
		                /*
		                 * (non-Javadoc)
		                 * @see com.google.android.gms.ads.AdListener#onAdClosed()
		                 * Called when the user is about to return to the application after tapping on an ad.
		                 */
		                @Override
		                   public void onAdClosed() {
		                        super.onAdClosed();
		                        // This activity is not finished, so it stays beneath the game on
		                        // the back stack.
		                        startActivity(gameIntent);
		                   }
		                        
		                /*
		                 * (non-Javadoc)
		                 * @see com.google.android.gms.ads.AdListener#onAdFailedToLoad(int)
		                 * Called when an ad request failed.
		                 */
		                 @Override
		                   public void onAdFailedToLoad(int errorCode) {
		                        super.onAdClosed();
		                        // The failure path also starts the game, so the game opens whether
		                        // or not an ad is shown.
		                        startActivity(gameIntent);
		                   }; 
		                        
		                /*
		                 * (non-Javadoc)
		                 * @see com.google.android.gms.ads.AdListener#onAdLoaded()
		                 * Called when an ad is received.
		                 */
		                public void onAdLoaded() {
		                   if (mInterstitialAd.isLoaded()) {
		                        mInterstitialAd.show();
		                   } 
		                }
		                
		        });


    }




}
