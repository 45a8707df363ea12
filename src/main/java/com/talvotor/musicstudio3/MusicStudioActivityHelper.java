/*
 * Builds the in-app shop catalogue, tracks which instrument packages are owned or downloaded,
 * drives Google Play in-app billing and plays instrument previews. The constructor fills five
 * instrument lists and turns each into a PACKAGE ShopItem holding one INSTRUMENT child per
 * instrument. It then restores ownership from SharedPreferences through restorePurchases.
 * setUpBilling binds the billing service, and its BillingSetupListener calls queryInventory once
 * setup succeeds; that method queries the five package product ids on a background thread.
 * savePurchases writes owned ids back under the same preference key that restorePurchases reads,
 * and state changes are announced by firing Events objects.
 */
package com.talvotor.musicstudio3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.talvotor.musicstudio3.billing.BillingFinishedListener;
import com.talvotor.musicstudio3.billing.BillingServiceConnection;
import com.talvotor.musicstudio3.billing.IabHelper;
import com.talvotor.musicstudio3.billing.IabResult;
import com.talvotor.musicstudio3.billing.InventoryFinishedListener;
import com.talvotor.musicstudio3.billing.InventoryQueryTask;
import com.talvotor.musicstudio3.billing.SetupFinishedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A class to help with transactions.
 *
 */
public final class MusicStudioActivityHelper
{
	public static int state = 1;

	/**
	 * Globals
	 */
	
	/** App settings. */
	AppModel settings;

	/** Application context. */
	Context context;
	
	// The instance of Google In-App Billing helper class.
	public IabHelper billingHelper;
	
	/**
	 * Shop
	 */
	
	/**
	 * List of packages.
	 */
	ArrayList packages;
	String packagePrefix;

	public final HashSet ownedProductIds = new HashSet();

	/**
	 * Holds the full list of supported instruments.
	 */
	ArrayList allInstruments;
	/**
	 * Category lists, each feeding one package in the constructor; they hold their own Instrument
	 * objects rather than references shared with allInstruments.
	 */
	ArrayList classicInstruments;
	ArrayList bandInstruments;
	ArrayList electroInstruments;
	ArrayList worldInstruments;

	/** True if the user has registered the app. */
	boolean	registered;

	/**
	 * Misc
	 */
	
	private MediaPlayer	mediaPlayer;

	/** When previewing a package instrument, holds the instrument path of that instrument. */
	public String currentPreviewPath;

	// Google App public key
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// Listener for inventory query results
	InventoryFinishedListener inventoryListener = new InventoryFinishedHandler(this);

	BillingFinishedListener billingListener = new BillingFinishedHandler(this);


	/**
	 * Setup. Create object.
	 */
	public MusicStudioActivityHelper(Context context, AppModel appSettings)
	{
		this.context = context;
		// restorePurchases runs at the end of this constructor and reads settings.getPreferences()
		// and settings.audioEngine, so appSettings must be non-null and usable before
		// construction.
		this.settings = appSettings;

        // The order of this list is the order of the children in the all-in-one package, because
        // the loop below walks it front to back.
        allInstruments = new ArrayList();
	    allInstruments.add(new Instrument(this, "instr_icon_harpsichord", "Harpsichord", "harpsichord")); // Text in shop
	    allInstruments.add(new Instrument(this, "instr_icon_rhodes", "E-Piano Vintage", "rhodes"));
	    allInstruments.add(new Instrument(this, "instr_icon_hammond", "Rock Organ", "rockorgan"));
	    allInstruments.add(new Instrument(this, "instr_icon_hammond", "Hammond Organ", "hammond"));
	    allInstruments.add(new Instrument(this, "instr_icon_hammond", "Hammond Rock Organ", "hammondrock"));
	    allInstruments.add(new Instrument(this, "instr_icon_choir", "Choir", "choir"));
	    allInstruments.add(new Instrument(this, "instr_icon_stringspizz", "String Section Pizzicato", "stringspizz"));
	    allInstruments.add(new Instrument(this, "instr_icon_violin", "Violin", "violin"));
	    allInstruments.add(new Instrument(this, "instr_icon_violinpizz", "Violin Pizzicato", "violinpizz"));
	    allInstruments.add(new Instrument(this, "instr_icon_cello", "Cello", "cello"));
	    allInstruments.add(new Instrument(this, "instr_icon_trumpet", "Trumpet", "trumpet"));
	    allInstruments.add(new Instrument(this, "instr_icon_trumpet", "Trumpet Muted", "trumpetmute"));
	    allInstruments.add(new Instrument(this, "instr_icon_oboe", "Oboe", "oboe"));
	    allInstruments.add(new Instrument(this, "instr_icon_recorder", "Recorder", "recorder"));
	    allInstruments.add(new Instrument(this, "instr_icon_ocarina", "Ocarina", "ocarina"));
	    allInstruments.add(new Instrument(this, "instr_icon_shakuhachi", "Shakuhachi", "shakuhachi"));
	    allInstruments.add(new Instrument(this, "instr_icon_didgeridoo", "Didgeridoo", "didgeridoo"));
	    allInstruments.add(new Instrument(this, "instr_icon_accordion", "Accordion", "accordion"));
	    allInstruments.add(new Instrument(this, "instr_icon_bagpipe", "Bagpipe", "bagpipe"));
	    allInstruments.add(new Instrument(this, "instr_icon_tenorsax", "Tenor Saxophone", "tenorsax"));
	    allInstruments.add(new Instrument(this, "instr_icon_sopranosax", "Soprano Saxophone", "sopranosax"));
	    allInstruments.add(new Instrument(this, "instr_icon_aguitarsteel", "Steel String", "aguitarsteel"));
	    allInstruments.add(new Instrument(this, "instr_icon_jazzguitar", "Jazz Guitar", "jazzguitar"));
	    allInstruments.add(new Instrument(this, "instr_icon_banjo", "Banjo", "banjo"));
	    allInstruments.add(new Instrument(this, "instr_icon_ukulele", "Ukulele", "ukulele"));
	    allInstruments.add(new Instrument(this, "instr_icon_saz", "Saz Lute", "saz"));
	    allInstruments.add(new Instrument(this, "instr_icon_sitar", "Sitar", "sitar"));
	    allInstruments.add(new Instrument(this, "instr_icon_koto", "Koto", "koto"));
	    allInstruments.add(new Instrument(this, "instr_icon_eguitarlead", "E-Guitar Lead", "eguitarlead"));
	    allInstruments.add(new Instrument(this, "instr_icon_eguitarstrat", "E-Guitar Strat", "eguitarstrat"));
	    allInstruments.add(new Instrument(this, "instr_icon_eguitarmuted", "E-Guitar Muted", "eguitarmuted"));
	    allInstruments.add(new Instrument(this, "instr_icon_eguitarfunk", "E-Guitar Funk", "eguitarfunk"));
	    allInstruments.add(new Instrument(this, "instr_icon_ebasspick", "Pick Bass", "ebasspick"));
	    allInstruments.add(new Instrument(this, "instr_icon_ebassslap", "Slap Bass", "ebassslap"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthanalogattack", "Analog Attack", "synthanalogattack"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthresobass", "Reso Bass", "synthresobass"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthblindbass", "Blind Bass", "synthblindbass"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthpulse", "Pulse Keys", "synthpulse"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthspace", "Space Synth", "synthspace"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthbells", "Synth Bells", "synthbells"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthheavenbells", "Heaven Bells", "synthheavenbells"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthaggressivesync", "Aggressive Sync", "synthaggressivesync"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthextremesync", "Extreme Sync", "synthextremesync"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthspace", "Space Lead", "synthspace"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthsinelead", "Sine Lead", "synthsinelead"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthmoogpad", "Moog Lead", "synthmoogpad"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthstrings", "Synth Strings", "synthstrings"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthvocalpad", "Vocal Pad", "synthvocalpad"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthmooglead", "Moog Pad", "synthmooglead"));
	    allInstruments.add(new Instrument(this, "instr_icon_synthglasspad", "Glass Pad", "synthglasspad"));
	    allInstruments.add(new Instrument(this, "instr_icon_synth5thchord", "5th Chord", "synth5thchord"));
	    allInstruments.add(new Instrument(this, "instr_icon_celesta", "Celesta", "celesta"));
	    allInstruments.add(new Instrument(this, "instr_icon_glockenspiel", "Glockenspiel Small", "glockenspiel"));
	    allInstruments.add(new Instrument(this, "instr_icon_tubularbells", "Tubular Bells", "tubularbells"));
	    allInstruments.add(new Instrument(this, "instr_icon_vibraphone", "Vibraphone", "vibraphone"));
	    allInstruments.add(new Instrument(this, "instr_icon_steeldrum", "Steel Drum", "steeldrum"));
	    allInstruments.add(new Instrument(this, "instr_icon_timpani", "Timpani", "timpani"));
	    allInstruments.add(new Instrument(this, "instr_icon_drumkitrock", "Rock Drum Kit", "drumkitrock"));
	    allInstruments.add(new Instrument(this, "instr_icon_drumkiteightbit", "8-Bit Kit", "drumkiteightbit"));

	    // Classic
	    classicInstruments = new ArrayList();
	    classicInstruments.add(new Instrument(this, "instr_icon_harpsichord", "Harpsichord", "harpsichord")); // Text in shop
	    classicInstruments.add(new Instrument(this, "instr_icon_choir", "Choir", "choir"));
	    classicInstruments.add(new Instrument(this, "instr_icon_stringspizz", "String Section Pizzicato", "stringspizz"));
	    classicInstruments.add(new Instrument(this, "instr_icon_violin", "Violin", "violin"));
	    classicInstruments.add(new Instrument(this, "instr_icon_violinpizz", "Violin Pizzicato", "violinpizz"));
	    classicInstruments.add(new Instrument(this, "instr_icon_cello", "Cello", "cello"));
	    classicInstruments.add(new Instrument(this, "instr_icon_trumpet", "Trumpet", "trumpet"));
	    classicInstruments.add(new Instrument(this, "instr_icon_trumpet", "Trumpet Muted", "trumpetmute"));
	    classicInstruments.add(new Instrument(this, "instr_icon_oboe", "Oboe", "oboe"));
	    classicInstruments.add(new Instrument(this, "instr_icon_celesta", "Celesta", "celesta"));
	    classicInstruments.add(new Instrument(this, "instr_icon_glockenspiel", "Glockenspiel Small", "glockenspiel"));
	    classicInstruments.add(new Instrument(this, "instr_icon_tubularbells", "Tubular Bells", "tubularbells"));
	    classicInstruments.add(new Instrument(this, "instr_icon_timpani", "Timpani", "timpani"));

	    // Band
	    bandInstruments = new ArrayList();
	    bandInstruments.add(new Instrument(this, "instr_icon_rhodes", "E-Piano Vintage", "rhodes"));
	    bandInstruments.add(new Instrument(this, "instr_icon_hammond", "Rock Organ", "rockorgan"));
	    bandInstruments.add(new Instrument(this, "instr_icon_hammond", "Hammond Organ", "hammond"));
	    bandInstruments.add(new Instrument(this, "instr_icon_hammond", "Hammond Rock Organ", "hammondrock"));
	    bandInstruments.add(new Instrument(this, "instr_icon_tenorsax", "Tenor Saxophone", "tenorsax"));
	    bandInstruments.add(new Instrument(this, "instr_icon_sopranosax", "Soprano Saxophone", "sopranosax"));
	    bandInstruments.add(new Instrument(this, "instr_icon_aguitarsteel", "Steel String", "aguitarsteel"));
	    bandInstruments.add(new Instrument(this, "instr_icon_jazzguitar", "Jazz Guitar", "jazzguitar"));
	    bandInstruments.add(new Instrument(this, "instr_icon_eguitarlead", "E-Guitar Lead", "eguitarlead"));
	    bandInstruments.add(new Instrument(this, "instr_icon_eguitarstrat", "E-Guitar Strat", "eguitarstrat"));
	    bandInstruments.add(new Instrument(this, "instr_icon_eguitarmuted", "E-Guitar Muted", "eguitarmuted"));
	    bandInstruments.add(new Instrument(this, "instr_icon_eguitarfunk", "E-Guitar Funk", "eguitarfunk"));
	    bandInstruments.add(new Instrument(this, "instr_icon_ebasspick", "Pick Bass", "ebasspick"));
	    bandInstruments.add(new Instrument(this, "instr_icon_ebassslap", "Slap Bass", "ebassslap"));
	    bandInstruments.add(new Instrument(this, "instr_icon_vibraphone", "Vibraphone", "vibraphone"));
	    bandInstruments.add(new Instrument(this, "instr_icon_drumkitrock", "Rock Drum Kit", "drumkitrock"));

	    // Electro
	    electroInstruments = new ArrayList();
	    electroInstruments.add(new Instrument(this, "instr_icon_synthanalogattack", "Analog Attack", "synthanalogattack"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthresobass", "Reso Bass", "synthresobass"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthblindbass", "Blind Bass", "synthblindbass"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthpulse", "Pulse Keys", "synthpulse"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthspace", "Space Synth", "synthspace"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthbells", "Synth Bells", "synthbells"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthheavenbells", "Heaven Bells", "synthheavenbells"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthaggressivesync", "Aggressive Sync", "synthaggressivesync"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthextremesync", "Extreme Sync", "synthextremesync"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthspace", "Space Lead", "synthspace"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthsinelead", "Sine Lead", "synthsinelead"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthmoogpad", "Moog Lead", "synthmoogpad"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthstrings", "Synth Strings", "synthstrings"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthvocalpad", "Vocal Pad", "synthvocalpad"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthmooglead", "Moog Pad", "synthmooglead"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synthglasspad", "Glass Pad", "synthglasspad"));
	    electroInstruments.add(new Instrument(this, "instr_icon_synth5thchord", "5th Chord", "synth5thchord"));
	    electroInstruments.add(new Instrument(this, "instr_icon_drumkiteightbit", "8-Bit Kit", "drumkiteightbit"));

	    // World
	    worldInstruments = new ArrayList();
	    worldInstruments.add(new Instrument(this, "instr_icon_recorder", "Recorder", "recorder"));
	    worldInstruments.add(new Instrument(this, "instr_icon_ocarina", "Ocarina", "ocarina"));
	    worldInstruments.add(new Instrument(this, "instr_icon_shakuhachi", "Shakuhachi", "shakuhachi"));
	    worldInstruments.add(new Instrument(this, "instr_icon_didgeridoo", "Didgeridoo", "didgeridoo"));
	    worldInstruments.add(new Instrument(this, "instr_icon_accordion", "Accordion", "accordion"));
	    worldInstruments.add(new Instrument(this, "instr_icon_bagpipe", "Bagpipe", "bagpipe"));
	    worldInstruments.add(new Instrument(this, "instr_icon_banjo", "Banjo", "banjo"));
	    worldInstruments.add(new Instrument(this, "instr_icon_ukulele", "Ukulele", "ukulele"));
	    worldInstruments.add(new Instrument(this, "instr_icon_saz", "Saz Lute", "saz"));
	    worldInstruments.add(new Instrument(this, "instr_icon_sitar", "Sitar", "sitar"));
	    worldInstruments.add(new Instrument(this, "instr_icon_koto", "Koto", "koto"));
	    worldInstruments.add(new Instrument(this, "instr_icon_steeldrum", "Steel Drum", "steeldrum"));

		/** Local store. */
        packages = new ArrayList();
	    packagePrefix = "com.talvotor.musicstudio3.";

	    // Package 0 covers every instrument; its instrumentCount follows the list size, while its
	    // description is fixed text set separately.
	    ShopItem p = new ShopItem(this);

	 	// productId is both the SKU sent by queryInventory and the token saved in
	 	// purchasedProductIds, so renaming it stops restorePurchases from matching ids saved
	 	// earlier.
	 	p.productId = "allinonepackage";
	 	p.title = "All-in-one Package";
	 	p.type = ShopItemType.PACKAGE;
	 	p.price = null;
	 	p.description = "59 instruments";
	 	p.icon = "icon";
		p.highlighted = false;
		p.previewSound = null;
		p.instrumentCount = this.allInstruments.size();
		// packageIndex is what restorePurchases passes to audioEngine.getInstalledSampleCount, so
		// changing it changes which installed samples decide the downloaded flag; the five
		// packages use 0 to 4 in the order they are added.
		p.packageIndex = 0;

	    // Each instrument becomes an INSTRUMENT child with an empty productId; children live only
	    // in p.items, so findPackage and queryInventory, which walk the top-level packages list,
	    // never see them.
	    for (Iterator i = this.allInstruments.iterator(); i.hasNext();)
	    {
	    	Instrument obj = (Instrument)i.next();
	    	ShopItem p1 = new ShopItem(this);

	    	p1.productId = "";
		 	p1.title = obj.name;
		 	p1.type = ShopItemType.INSTRUMENT;
		 	p1.price = null;
		 	p1.description = null;
		 	p1.priceLabel = null;
		 	// Formatting with %s yields the icon's string form, so instr_icon_violin stays
		 	// instr_icon_violin, while a null icon would become the text null.
		 	p1.icon = String.format("%s", obj.icon);
		 	p1.highlighted = false;
			// The preview key is derived from the instrument id; for example, id violin gives
			// shop_preview_violin.
			p1.previewSound = String.format("shop_preview_%s", obj.id);
			p1.instrumentCount = 0;
			p.items.add(p1);
	    }

		// The add order sets the order in which queryInventory and findPackage walk the packages.
		this.packages.add(p);

	    // Classic Package
	 	p = new ShopItem(this);
	 	// Packages 1 to 4 repeat the package-0 pattern over one category list each, with
	 	// packageIndex 1 to 4.
	 	p.productId = "classicpackage";
	 	p.title = "Classic Package";
	 	p.type = ShopItemType.PACKAGE;
	 	p.price = null;
	 	p.description = "13 instruments";
	 	p.icon = "instr_icon_violin";
		p.highlighted = false;
		p.previewSound = null;
		p.instrumentCount = this.classicInstruments.size();
		p.packageIndex = 1;

	    for (Iterator i = this.classicInstruments.iterator(); i.hasNext();)
	    {
	    	Instrument obj = (Instrument)i.next();
	    	ShopItem p1 = new ShopItem(this);

	    	p1.productId = "";
		 	p1.title = obj.name;
		 	p1.type = ShopItemType.INSTRUMENT;
		 	p1.price = null;
		 	p1.description = null;
		 	p1.priceLabel = null;
		 	p1.icon = String.format("%s", obj.icon);
		 	p1.highlighted = false;
			p1.previewSound = String.format("shop_preview_%s", obj.id);
			p1.instrumentCount = 0;
			p.items.add(p1);
	    }
		this.packages.add(p);


	    // Band Package
	 	p = new ShopItem(this);
	 	p.productId = "bandpackage";
	 	p.title = "Band Package";
	 	p.type = ShopItemType.PACKAGE;
	 	p.price = null;
	 	p.description = "16 instruments";
	 	p.icon = "instr_icon_drumkitrock";
		p.highlighted = false;
		p.previewSound = null;
		p.instrumentCount = this.bandInstruments.size();
		p.packageIndex = 2;

	    for (Iterator i = this.bandInstruments.iterator(); i.hasNext();)
	    {
	    	Instrument obj = (Instrument)i.next();
	    	ShopItem p1 = new ShopItem(this);

	    	p1.productId = "";
		 	p1.title = obj.name;
		 	p1.type = ShopItemType.INSTRUMENT;
		 	p1.price = null;
		 	p1.description = null;
		 	p1.priceLabel = null;
		 	p1.icon = String.format("%s", obj.icon);
		 	p1.highlighted = false;
			p1.previewSound = String.format("shop_preview_%s", obj.id);
			p1.instrumentCount = 0;
			p.items.add(p1);
	    }
		this.packages.add(p);


	    // Electro Package
	 	p = new ShopItem(this);
	 	p.productId = "electropackage";
	 	p.title = "Electro Package";
	 	p.type = ShopItemType.PACKAGE;
	 	p.price = null;
	 	p.description = "18 instruments";
	 	p.icon = "instr_icon_synthspace";
		p.highlighted = false;
		p.previewSound = null;
		p.instrumentCount = this.electroInstruments.size();
		p.packageIndex = 3;

	    for (Iterator i = this.electroInstruments.iterator(); i.hasNext();)
	    {
	    	Instrument obj = (Instrument)i.next();
	    	ShopItem p1 = new ShopItem(this);

	    	p1.productId = "";
		 	p1.title = obj.name;
		 	p1.type = ShopItemType.INSTRUMENT;
		 	p1.price = null;
		 	p1.description = null;
		 	p1.priceLabel = null;
		 	p1.icon = String.format("%s", obj.icon);
		 	p1.highlighted = false;
			p1.previewSound = String.format("shop_preview_%s", obj.id);
			p1.instrumentCount = 0;
			p.items.add(p1);
	    }
		this.packages.add(p);


	    // World Package
	 	p = new ShopItem(this);
	 	p.productId = "worldpackage";
	 	p.title = "World Package";
	 	p.type = ShopItemType.PACKAGE;
	 	p.price = null;
	 	p.description = "12 instruments";
	 	p.icon = "instr_icon_steeldrum";
		p.highlighted = false;
		p.previewSound = null;
		p.instrumentCount = this.worldInstruments.size();
		p.packageIndex = 4;

	    for (Iterator i = this.worldInstruments.iterator(); i.hasNext();)
	    {
	    	Instrument obj = (Instrument)i.next();
	    	ShopItem p1 = new ShopItem(this);

	    	p1.productId = "";
		 	p1.title = obj.name;
		 	p1.type = ShopItemType.INSTRUMENT;
		 	p1.price = null;
		 	p1.description = null;
		 	p1.priceLabel = null;
		 	p1.icon = String.format("%s", obj.icon);
		 	p1.highlighted = false;
			p1.previewSound = String.format("shop_preview_%s", obj.id);
			p1.instrumentCount = 0;
			p.items.add(p1);
	    }
		this.packages.add(p);

		// Restore purchase details for each package and set owned/downloaded booleans
		this.restorePurchases();

		//
		this.registered = this.settings.getPreferences().getBoolean("AppAndDeviceRegistered", false);
	}

	
	
	
    /**
     * Creates the billing helper and starts binding to the Play Store billing service, doing the
     * helper's setup steps inline. BillingSetupListener continues with queryInventory once setup
     * reports success.
     */
    public final void setUpBilling()
    {
		// Create the helper, passing it our context and the public key to verify signatures with
		billingHelper = new IabHelper(context, base64EncodedPublicKey);

		// Disable debug logging.
		IabHelper helper = billingHelper;
		helper.checkNotDisposed();
		helper.debugLog = false;

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		helper = billingHelper;
		// The listener gets this helper as its owner so that it can call queryInventory back after
		// setup.
		SetupFinishedListener listener = new BillingSetupListener(this);
		helper.checkNotDisposed();
		// Setup may start only once per helper instance; a helper already set up makes this throw
		// IllegalStateException.
		if (helper.setupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		helper.logDebug("Starting in-app billing setup.");
		// The listener is handed to the service connection; in the bound case this method itself
		// never calls it.
		helper.serviceConnection = new BillingServiceConnection(helper, listener);

		// The intent is limited to the Play Store package, so only that package's billing service
		// can be resolved and bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding happens only when at least one matching service is installed. Otherwise the
		// listener is called synchronously with result code 3 and the unavailable message, before
		// this method returns.
		if (helper.context.getPackageManager().queryIntentServices(serviceIntent, 0) != null
				&& !helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
			helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
		else
			listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
    }


	/**
	 * Queries the inventory for all package product ids on a background thread.
	 */
	void queryInventory()
	{
		// Only top-level package ids are sent, allinonepackage through worldpackage with the built
		// catalogue; null ids are skipped.
		ArrayList skus = new ArrayList();
		for (Iterator j = this.packages.iterator(); j.hasNext();)
		{
			ShopItem p = (ShopItem)j.next();
			if (p.productId != null)
				skus.add(p.productId);
		}

		IabHelper helper = this.billingHelper;
		InventoryFinishedListener listener = this.inventoryListener;
		// new Handler() binds to the calling thread's Looper, so this method must be called on a
		// thread that has one; the handler is passed to the task together with the listener.
		Handler handler = new Handler();
		helper.checkNotDisposed();
		// The disposal, setup and async-flag checks run on the calling thread before the worker
		// starts; BillingSetupListener calls this method only after a successful setup.
		helper.checkSetupDone("queryInventory");
		helper.flagStartAsync("refresh inventory");
		// The query itself runs on a new thread on each call, so the caller is not blocked.
		new Thread(new InventoryQueryTask(helper, skus, listener, handler)).start();
	}
	
	
	
	
	static void releaseResources()
	{
		// This is the same event that stopPreview fires after releasing the player.
		Events.event30.fire();
	}
	

	
	
	
	public static void logError(String message)
	{
		// Logs under tag XMS and also copies the prefixed message into Events.textEvent38 before
		// firing it; for example, logError("x") sets the text to Error: x. Being static, it can be
		// called without an instance, as BillingSetupListener does.
		Log.e("XMS", "Error: " + message);
		Events.textEvent38.text = "Error: " + message;
		Events.textEvent38.fire();
	}
	
	
	
	

	/**
	 * Package methods
	 */

	
	
	
	/**
	 * @description Gets a package using the specified product id.
	 * @returns null if not found.
	 */
	final ShopItem findPackage(String productId)
	{
		for (Iterator i = this.packages.iterator(); i.hasNext();)
		{
    		// Make Case Insensitive
			ShopItem p = (ShopItem)i.next();
			// Both sides are lowercased, so ClassicPackage finds classicpackage, and the first
			// match in packages order wins. A null productId argument throws NullPointerException
			// at toLowerCase.
			if (p.productId.toLowerCase().equals(productId.toLowerCase()))
				return p;
		}

		return null;
	}
	
	
	
	/**
	 * Preview methods
	 */
	
	
	/**
	 * Plays a preview dlc instrument.
	 */
	public final boolean playPreview(String instrumentPath)
	{
		// The path is given without an extension and .mp3 is appended, so dir/violin becomes
		// dir/violin.mp3.
		Uri previewUri = Uri.fromFile(new File(instrumentPath + ".mp3"));

		// Any earlier player is released first, so only one preview player exists at a time and
		// the old one's resources are freed.
		if (this.mediaPlayer != null)
			this.mediaPlayer.release();
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try
		{
			// This uses the settings object's context, not this.context. On failure the new player
			// is released and nulled, so stopPreview and later calls see no player.
			this.mediaPlayer.setDataSource(settings.context, previewUri);
		} catch (Exception e)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			return false;
		}

		// The listeners are attached before prepareAsync so that the prepared and completion
		// callbacks are in place when the player reaches those states.
		this.mediaPlayer.setOnPreparedListener(new MediaPlayerPreparedHandler(this));
		this.mediaPlayer.setOnCompletionListener(new MediaPlayerCompleteHandler(this));
		this.mediaPlayer.prepareAsync();

		// true means preparation was started, not that audio has begun playing.
		return true;
	}

	
	public final void stopPreview()
	{
		// With no active player, only the path is cleared and the event is fired.
		if (this.mediaPlayer != null)
		{
			this.mediaPlayer.release();
			this.mediaPlayer	= null;
		}
		currentPreviewPath = null;
        
        Events.event30.fire();
	}

	
	

	/**
	 * Purchases
	 */

	/**
	 * Restores the owned and downloaded flags of each package from the saved product ids.
	 */
	private void restorePurchases()
	{
		// Reset all package owned and downloaded booleans
        for (Iterator i = this.packages.iterator(); i.hasNext();)
        {
            // Flags are cleared first so that ids no longer in preferences do not leave a package
            // marked owned or downloaded.
            ShopItem p = (ShopItem)i.next();
            p.owned = false;
            p.downloaded = false;
        }

		// Every saved id is resolved through findPackage, so this must run only after all packages
		// are built, which is why the constructor calls it last.
		final SharedPreferences prefs = this.settings.getPreferences();

		// The stored free dlc hash is read but not used.
		prefs.getInt("previousFreeDlcHash", 0);

		// Reload all package purchases from settings and set owned/downloaded booleans
		//
		HashSet purchased = new HashSet();
		try
		{
			// Ids are stored joined by semicolons, so classicpackage;bandpackage splits into two
			// ids. An empty or missing value splits into one empty string, which the loop below
			// skips, and any exception leaves the set empty.
			String packageIds = prefs.getString("purchasedProductIds", "");
			purchased = new HashSet(Arrays.asList(packageIds.split(";")));
		} 
		catch (Exception e) {};

        for (Iterator i = purchased.iterator(); i.hasNext();)
        {
        	String productId = (String)i.next();
        	// An unknown id makes findPackage return null, and markOwned ignores null, so stale
        	// ids are dropped without error.
        	if (productId.length() > 0)
        		MusicStudioActivityHelper.markOwned(this.findPackage(productId));
        }

		HashSet downloaded = new HashSet();
		try
		{
			// downloadedProductIds is only read here; savePurchases writes purchasedProductIds
			// alone.
			String packageIds = prefs.getString("downloadedProductIds", "");
			downloaded = new HashSet(Arrays.asList(packageIds.split(";")));
		} 
		catch (Exception e) {};

        for (Iterator i = downloaded.iterator(); i.hasNext();)
        {
        	String productId = (String)i.next();
        	if (productId.length() == 0)
        		continue;
    		ShopItem p = this.findPackage(productId);
        	if (p == null)
        		continue;
    		// A saved download counts only if the audio engine still reports installed samples for
    		// that package index, so removed sample data leaves the package not downloaded.
    		if (this.settings.audioEngine.getInstalledSampleCount(p.packageIndex) > 0)
    		{
	    		p = this.findPackage(productId);
	    		if (p != null)
	    			p.downloaded = true;
    		} 
        }

		// Both events fire after both passes so that listeners see the final flags; savePurchases
		// also fires event35.
		Events.event35.fire();
		Events.event34.fire();
	}

	/**
	 * Saves the ids of the owned packages into the settings.
	 */
	public final void savePurchases()
	{
		// The HashSet drops duplicate ids but gives no fixed order, so the order of the saved
		// string can vary; restorePurchases splits it into a set and does not depend on that
		// order.
		HashSet productIds = new HashSet();
		
        for (Iterator i = packages.iterator(); i.hasNext();)
        {
        	ShopItem p = (ShopItem)i.next();
        	
        	// Only owned packages with a non-null id are saved; downloaded flags are not written
        	// here.
        	if (p.owned && p.productId != null)
        		productIds.add(p.productId);
        }

		final SharedPreferences.Editor e = this.settings.getPreferences().edit();
		String packageIds = "";

        for (Iterator i = productIds.iterator(); i.hasNext();)
        {
        	String pid = (String)i.next();
        	
        	// A separator goes before every id but the first, so classicpackage then bandpackage
        	// gives classicpackage;bandpackage. With no owned packages, an empty string is saved.
        	if (!packageIds.equals(""))
        		packageIds += ";";
        	packageIds += pid;
        }

		e.putString("purchasedProductIds", packageIds);

		// commit writes synchronously, and its boolean result is ignored.
		e.commit();

		Events.event35.fire();
	}





	/**
	 * Static 
	 */

	/**
	 * Marks an dlc as purchased.
	 */
	public static boolean markOwned(ShopItem p)
	{
		// Returns false for null, which is what findPackage gives for an unknown id, and then
		// changes nothing; otherwise it sets owned and returns true.
		if (p == null)
			return false;
		p.owned = true;
		return true;
	}
}
