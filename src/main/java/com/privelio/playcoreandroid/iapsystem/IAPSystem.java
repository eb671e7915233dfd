package com.privelio.playcoreandroid.iapsystem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.privelio.pizzaboy.PizzaBoyNative;
import com.privelio.pizzaboy.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

public class IAPSystem {

	/**
	 * <p>
	 * A listener for handling a purchase request result.
	 * </p>
	 */
	class PurchaseListener extends CancelIgnoringOuyaResponseListener {
		private Product product;

		PurchaseListener(Product product) {
			this.product = product;
		}

		/**
		 * <p>
		 * Handles a successful response.
		 * </p>
		 * 
		 * @param result The JSON response.
		 */
		@Override
		public void onSuccess(Object result) {
			handlePurchaseResponse((String) result);
		}

		/**
		 * <p>
		 * Handle a successful result.
		 * </p>
		 * 
		 * @param json The json sent to the purchase listener.
		 */
		public void handlePurchaseResponse(final String json) {
			try {
				final OuyaEncryptionHelper helper = new OuyaEncryptionHelper();

				final JSONObject jsonResponse = new JSONObject(json);

				Product product;
				if (jsonResponse.has("key") && jsonResponse.has("iv")) {
					final String requestId = helper.decryptPurchaseResponse(jsonResponse, publicKey);
					synchronized (pendingPurchases) {
						product = pendingPurchases.remove(requestId);
					}
					if (product == null) {
						onFailure(3004, "No purchase outstanding for the given purchase request", Bundle.EMPTY);
						return;
					}
				} else {
					product = new Product(new JSONObject(json));
					if (!this.product.getIdentifier().equals(product.getIdentifier())) {
						onFailure(3004, "Purchased product is not the same as purchase request product", Bundle.EMPTY);
						return;
					}
				}

				Log.d("IAPLOG", "Purchase: Congrats you bought: " + product.getName());
				showMessage("HUZZAH!", "You now own a license for PizzaBoy and have full access to the whole game!");
				requestReceipts();

			} catch (Exception e) {
				Log.e("IAPLOG", "Purchase: Your purchase failed.", e);
				showMessage("OH NO!", "Something wrong happened when processing your purchase.  You have NOT been charged.  Please try again.");
			}
		}

		/**
		 * <p>
		 * Handles a failure response.
		 * </p>
		 * 
		 * @param errorCode A numerical error code.
		 * @param errorMessage A description of the error that occurred.
		 * @param optionalData Any additional data that came with the response.
		 */
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
			Log.d("IAPLOG", "PurchaseListener: (" + errorCode + ") " + errorMessage);
			showMessage("OH NO!", "ERROR: " + errorCode + " MSG: " + errorMessage);
		}
	}

	/**
	 * <p>
	 * A listener for requesting receipts.
	 * </p>
	 */
	class ReceiptListener extends CancelIgnoringOuyaResponseListener {
		/**
		 * <p>
		 * Handles a successful response.
		 * </p>
		 * 
		 * @param result The JSON response.
		 */
		@Override
		public void onSuccess(Object result) {
			handleReceiptResponse((String) result);
		}

		/**
		 * <p>
		 * Handle a successful result.
		 * </p>
		 * 
		 * @param json The json sent to the receipt listener.
		 */
		public void handleReceiptResponse(final String json) {
			Log.d("IAPLOG", "Receipt:  Entering Success");

			final OuyaEncryptionHelper helper = new OuyaEncryptionHelper();

			List<Receipt> receipts;
			try {
				final JSONObject jsonResponse = new JSONObject(json);
				if (jsonResponse.has("key") && jsonResponse.has("iv")) {
					receipts = helper.decryptReceiptResponse(jsonResponse, publicKey);
				} else {
					receipts = helper.parseJSONReceiptResponse(json);
				}
			} catch (Exception e) {
				Log.d("IAPLOG", "Receipt Error: " + e.toString());
				throw new RuntimeException(e);
			}

			for (Receipt receipt : receipts) {
				Log.d("IAPLOG", "Receipt: You have purchased: " + receipt.getIdentifier());
				IAPSystem.this.receipts.add(receipt);
			}

			//check if we have the full game
			Log.d("IAPLOG", "Receipt:  Full Game - " + !IAPSystem.this.receipts.isEmpty());
			if (!IAPSystem.this.receipts.isEmpty()) {
				PizzaBoyNative.ouyaIAPFullGame(true);
			} else {
				PizzaBoyNative.ouyaIAPFullGame(false);
			}

			handleLicense(true);
		}

		/**
		 * <p>
		 * Handles a failure response.
		 * </p>
		 * 
		 * @param errorCode A numerical error code.
		 * @param errorMessage A description of the error that occurred.
		 * @param optionalData Any additional data that came with the response.
		 */
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
			Log.d("IAPLOG", "ReceiptListener: (" + errorCode + ") " + errorMessage);
		}
	}

	/**
	 * <p>
	 * For Generating a random number used in encryption.
	 * </p>
	 */
	private static final String EXTRA_RANDOM_ALGORITHM = "SHA1PRNG";

	/**
	 * <p>
	 * The Encryption method to be used to encrypt the payload.
	 * </p>
	 */
	private static final String SECRET_KEY_ALGORITHM = "AES";

	/**
	 * <p>
	 * Cipher transformation used to encrypt the payload.
	 * </p>
	 */
	private static final String CYPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

	/**
	 * <p>
	 * The APK Key
	 * </p>
	 */
	private static byte[] keyBytes = new byte[162];

	/**
	 * <p>
	 * List of products
	 * </p>
	 */
	private List<Product> products;

	/**
	 * <p>
	 * List of receipts
	 * </p>
	 */
	private List<Receipt> receipts;

	/**
	 * <p>
	 * This is a set of Purchasables (developer defined products) and is used in the {@link OuyaFacade#requestProductList}.
	 * The full game will be unlocked with "PBFullGame" or "PBFullGameSale"
	 * </p>
	 */
	public static final List<Purchasable> PRODUCT_ID_LIST = Arrays.asList(new Purchasable("PBFullGame"), new Purchasable("PBFullGameSale"));

	/**
	 * <p>
	 * Outstanding purchase requests, keyed by the uuid of the request
	 * </p>
	 */
	private final Map<String, Product> pendingPurchases = new HashMap<String, Product>();

	/**
	 * <p>
	 * OuyaFacade object for handling communication to the Ouya SDK.
	 * </p>
	 */
	private OuyaFacade ouyaFacade;

	/**
	 * <p>
	 * Public key used to perform encryption transactions.
	 * </p>
	 */
	private PublicKey publicKey;

	private boolean onSale = true;
	
	/**
	 * <p>
	 * Called when the login accounts change
	 * </p>
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
											@Override
											public void onReceive(Context context, Intent intent) {
												Log.d("IAPLOG", "BroadcastReceiver:  onReceive");
												requestReceipts();
											}
										};

	/**
	 * <p>
	 * Context of the application.  Set on the constructor
	 * </p>
	 */
	private Context context;

	private Toast toast;

	private TextView titleView;

	private TextView messageView;

	/**
	 * <p>
	 * Constructor for IAPSystem
	 * </p>
	 * 
	 * @param context
	 */
	public IAPSystem(final Context context) {
		Log.d("IAPLOG", "Initializing IAPSystem");

		products = new ArrayList<Product>();
		receipts = new ArrayList<Receipt>();

		this.context = context;

		final InputStream inputStream = context.getResources().openRawResource(R.raw.key);
		try {
			inputStream.read(keyBytes);
			inputStream.close();
			Log.d("IAPLOG", "Parsed key with value: " + keyBytes);

		} catch (IOException e) {
			Log.d("IAPLOG", "Could not parse key.der: " + e.toString());
		}

		ouyaFacade = OuyaFacade.getInstance();
		ouyaFacade.init(this.context, "YOUR_DEVELOPER_ID");

		Log.d("IAPLOG", "Creating public key");
		createPublicKey();

		// reuqest receipts for pending purchases
		requestReceipts();

		// read the stored license
		handleLicense(false);

		// render the sale game if this is first run
		checkFirstRun();

		// register a receiver if player signs in to their account
		// after the fact.  This will request the receipts again.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
		this.context.registerReceiver(loginReceiver, intentFilter);

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) ((Activity) context).findViewById(R.id.toast_layout_root));

		messageView = (TextView) layout.findViewById(R.id.toast_text);
		titleView = (TextView) layout.findViewById(R.id.toast_title);

		messageView.setText("This is a message");
		titleView.setText("This is a Title");

		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
	}

	/**
	 * <p>
	 * Unregister saved receivers and shutdown the ouya facade
	 * </p>
	 */
	public void clean() {
		context.unregisterReceiver(loginReceiver);
		ouyaFacade.shutdown();
	}

	/**
	 * <p>
	 * Create the public key for encrypting data
	 * </p>
	 */
	private void createPublicKey() {
		try {
			final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);
			final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e) {
			Log.e("IAPLOG", "Unable to create encryption key", e);
		}
	}

	/**
	 * <p>
	 * Load the products associated with the developer ID
	 * </p>
	 */
	public void loadProducts() {
		ouyaFacade.requestProductList(PRODUCT_ID_LIST, new CancelIgnoringOuyaResponseListener() {
			@Override
			public void onSuccess(Object products) {
				updateProducts((ArrayList<Product>) products);
			}

			public void updateProducts(final ArrayList<Product> productList) {
				Log.d("IAPLOG", "loadProducts:  SUCCESS LOADING PRODUCTS");
				IAPSystem.this.products.clear();
				for (Product product : productList) {
					Log.d("IAPLOG", "loadProducts: " + product.getName() + " costs " + product.getPriceInCents());
					IAPSystem.this.products.add(product);
				}
			}

			@Override
			public void onFailure(final int errorCode, final String errorMessage, final Bundle optionalData) {
				Log.d("IAPLOG", "loadProducts: (" + errorCode + ") " + errorMessage);
			}
		});
	}

	/**
	 * <p>
	 * Call to show a message on screen
	 * </p>
	 * 
	 * @param title
	 * @param msg
	 */
	private void showMessage(final String title, final String msg) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				titleView.setText(title);
				messageView.setText(msg);

				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * <p>
	 * Initiate the purchasing of our game, this can either be the full game if its purchased, or the sale game
	 * </p>
	 */
	public void buyFullGame() {
		// first check if we have boughten the game.
		if (!receipts.isEmpty()) {
			Log.d("IAPLOG", "ERROR:  Receipt found for full game.  Dont buy again!");
			showMessage("OH NO!", "You already have a receipt for this game.  No need to buy again :)");
			return;
		}

		// not a receipt, try loading products and sending purchase request.
		if (products.isEmpty()) {
			Log.d("IAPLOG", "ERROR:  No Products Loaded.");
			showMessage("OH NO!", "We couldn't find any products for you!  Please check your internet connection and try again.");

			requestReceipts();
			loadProducts();
			return;
		}

		Product finalProduct = null;

		for (Product product : products) {
			if (onSale && product.getIdentifier().equals("PBFullGameSale")) {
				Log.d("IAPLOG", "buyFullGame:  Saled Game");
				finalProduct = product;
				break;
			} else if (!onSale && product.getIdentifier().equals("PBFullGame")){
				Log.d("IAPLOG", "buyFullGame:  Full Game");
				finalProduct = product;
				break;
			}
		}

		if (finalProduct == null) {
			Log.d("IAPLOG", "ERROR:  Something wrong happened to the final product.  Please try again.");
			showMessage("OH NO!", "An Error occured when fetching the product.  Please check your internet connection and try again.");

			requestReceipts();
			loadProducts();
			return;
		}

		try {
			requestPurchase(finalProduct);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * <p>
	 * Request a purchase with the product
	 * </p>
	 * 
	 * @param product
	 * @throws GeneralSecurityException
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	public void requestPurchase(final Product product) throws GeneralSecurityException, UnsupportedEncodingException, JSONException {
		Log.d("IAPLOG", "Trying purchase");

		// Create an unique key for recording the purchase request
		final SecureRandom sr = SecureRandom.getInstance(EXTRA_RANDOM_ALGORITHM);
		final String uuid = Long.toHexString(sr.nextLong());
		final JSONObject purchaseRequestJson = new JSONObject();
		purchaseRequestJson.put("uuid", uuid);
		purchaseRequestJson.put("identifier", product.getIdentifier());
		final String purchaseRequest = purchaseRequestJson.toString();

		final byte[] keyBytes = new byte[16];
		sr.nextBytes(keyBytes);
		final SecretKeySpec key = new SecretKeySpec(keyBytes, SECRET_KEY_ALGORITHM);

		final byte[] ivBytes = new byte[16];
		sr.nextBytes(ivBytes);
		final IvParameterSpec iv = new IvParameterSpec(ivBytes);

		final Cipher cipher = Cipher.getInstance(CYPHER_ALGORITHM, "BC");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		final byte[] payload = cipher.doFinal(purchaseRequest.getBytes("UTF-8"));

		// encrypt the key with our public key
		final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		final byte[] encryptedKeyBytes = rsa.doFinal(keyBytes);

		final Purchasable purchasable = new Purchasable(product.getIdentifier(), Base64.encodeToString(
				encryptedKeyBytes, Base64.NO_WRAP), Base64.encodeToString(ivBytes, Base64.NO_WRAP),
				Base64.encodeToString(payload, Base64.NO_WRAP));

		// Reference request for verification
		synchronized (pendingPurchases) {
			pendingPurchases.put(uuid, product);
		}

		// Launch purchase flow for the initial purchase
		ouyaFacade.requestPurchase(purchasable, new PurchaseListener(product));
	}

	/**
	 * <p>
	 * Request a receives for purchases
	 * </p>
	 */
	public void requestReceipts() {
		Log.d("IAPLOG", "Requesting Receipts");
		ouyaFacade.requestReceipts(new ReceiptListener());
	}

	/**
	 * <p>
	 * Utitlity for handling application licensing
	 * </p>
	 * 
	 * @param fullGame
	 */
	private void handleLicense(boolean fullGame) {
		Log.d("IAPLOG", "Entering handleLicense");

		try {
			Log.d("IAPLOG", "handleLicense: " + fullGame);
			if (fullGame) {
				saveKey("com.privelio.pizzaboy");
			} else {
				verifyKey("com.privelio.pizzaboy");
			}
		} catch (Exception e) {
			Log.d("IAPLOG", "handleLicense: " + e.toString());
			showMessage("OH NO!", "Something went wrong when checking for your License. ERROR: " + e.toString());
		}
	}

	/**
	 * <p>
	 * Check if the first run file exists
	 * </p>
	 */
	private void checkFirstRun() {
		// make a file to hide the boolean in
		final File firstRunFile = new File(context.getFilesDir(), "pizzaFirstRun");

		if (!firstRunFile.exists()) {
			Log.d("IAPLOG", "checkFirstRun: File doesn't exist, we assume this is the first time running the game.");
			try {
				writeFirstRunFile(true);
				onSale = true;
				
				PizzaBoyNative.ouyaIAPSaleGame(onSale);
				return;
			} catch (Exception e) {
				Log.d("IAPLOG", "checkFirstRun  Error: " + e.toString());
			}
		}

		onSale = false;
		Log.d("IAPLOG", "checkFirstRun: Not first run, no sale.");
		
		PizzaBoyNative.ouyaIAPSaleGame(onSale);
	}

	/**
	 * <p>
	 * Utility for writing the first run file
	 * </p>
	 * 
	 * @throws Exception
	 */
	private void writeFirstRunFile(boolean dontBuy) throws Exception {
		String decryptedString = new String();
		String encryptedKey = "com.privelio.pizzaboy";

		// Get Key Spec
		DESKeySpec desKeySpec = new DESKeySpec(encryptedKey.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(desKeySpec);

		// make random string
		Random random = new Random(); // Initialize a Random Object
		String randNum = new String();
		int numDigits = 100; // The number of digits for your random string.
		for (int i = 0; i < numDigits; i++)
			randNum += random.nextInt(9);

		// split string into sections
		String firstPart = randNum.substring(0, 8);
		String sndPart = randNum.substring(8);

		
			// push value into first part
			String value = dontBuy ? "1" : "0";
			decryptedString = firstPart + value + sndPart;

		byte[] secretKey = decryptedString.getBytes("UTF8");

		// Encrypt the message
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String encryptedStr = Base64.encodeToString(cipher.doFinal(secretKey), Base64.DEFAULT);

		Log.d("IAPLOG", "WRITE FIRST RUN:  Encrypted Val: " + encryptedStr +  "  Decrypted: " + decryptedString);

		final File firstRunFile = new File(context.getFilesDir(), "pizzaFirstRun");

		//Creating streams
		DataOutputStream os = new DataOutputStream(new FileOutputStream(firstRunFile));
		os.writeUTF(encryptedStr);
		os.flush();
		os.close();
	}

	/**
	 * <p>
	 * Utility for saving encrypted java key.
	 * </p>
	 * 
	 * @param encryptedKey
	 * @throws Exception
	 */
	private void saveKey(String encryptedKey) throws Exception {
		String decryptedString = new String();

		// Get Key Spec
		DESKeySpec desKeySpec = new DESKeySpec(encryptedKey.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(desKeySpec);

		// make random string
		Random random = new Random(); // Initialize a Random Object
		String randNum = new String();
		int numDigits = 100; // The number of digits for your random string.
		for (int i = 0; i < numDigits; i++)
			randNum += random.nextInt(9);

		// split string into sections
		String firstPart = randNum.substring(0, 3);
		String sndPart = randNum.substring(3);

		// push value into first part
		String value = receipts.isEmpty() ? "0" : "1";
		decryptedString = firstPart + value + sndPart;

		byte[] secretKey = decryptedString.getBytes("UTF8");

		// Encrypt the message
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String encryptedStr = Base64.encodeToString(cipher.doFinal(secretKey), Base64.DEFAULT);

		Log.d("IAPLOG", "WRITE:  Encrypted Val: " + encryptedStr + "  Decrypted: " + decryptedString);

		final File decodedFile = new File(context.getFilesDir(), "pizzaKey");

		//Creating streams
		DataOutputStream os = new DataOutputStream(new FileOutputStream(decodedFile));
		os.writeUTF(encryptedStr);
		os.flush();
		os.close();
	}

	/**
	 * <p>
	 * Utility for decrypting a Base64 encoded string.
	 * </p>
	 * 
	 * @param encryptedkey
	 */
	private void verifyKey(String encryptedkey) throws Exception {
		final File file = new File(context.getFilesDir(), "pizzaKey");

		if (!file.isFile())
		{
			Log.d("IAPLOG", "decryptString: Not a file!");
			return;
		}
		final DataInputStream is = new DataInputStream(new FileInputStream(file));
		String encryptedString = is.readUTF();
		is.close();

		// Get Key Spec
		DESKeySpec desKeySpec = new DESKeySpec(encryptedkey.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(desKeySpec);

		byte[] encrypedPwdBytes = Base64.decode(encryptedString, Base64.DEFAULT);
		// cipher is not thread safe
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] decrypedPwdBytes = cipher.doFinal(encrypedPwdBytes);
		String result = new String(decrypedPwdBytes, "UTF-8");

		char licensed = result.charAt(3);
		Log.d("IAPLOG", "READ:  Val: " + licensed +  "  Decrypted Val: " + result);

		if (licensed == '1') {
			PizzaBoyNative.ouyaIAPFullGame(true);
		} else {
			PizzaBoyNative.ouyaIAPFullGame(false);
		}
	}
}
