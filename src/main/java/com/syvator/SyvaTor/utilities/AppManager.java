/*
 * Holds app-wide state in a custom Application: onCreate stores the single instance that other
 * code reaches through getInstance(), and sets up a Volley request queue, push-notification hooks
 * and a text-to-speech engine. A static initializer fills a two-level table from string id to
 * language code to display text, and getLocalizedString chooses the language from appContent's
 * "app.languageCode". Device, location and user values are read from one private SharedPreferences
 * file and posted as JSON bodies to web services through the shared queue; responses are only
 * logged or turned into a preference flag. The other helpers derive UI values (colors, fonts,
 * currency symbols, relative times, pixel sizes) from appContent, which other code must load
 * first, and convert cart option lists to delimited strings and back.
 */
package com.syvator.SyvaTor.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the platform creates this class as the process's Application, onCreate runs before any
 * activity is built, which is what lets activities rely on getInstance(). The public fields are
 * shared mutable state read and written directly by other code. Only bitmapCache uses a concurrent
 * collection.
 */
public class AppManager extends Application {

    /**
     * Assigned once in onCreate and never cleared. Code that runs before onCreate, such as the
     * static initializer, sees null here.
     */
    private static AppManager instance;
    /**
     * Both objects start null, and no method in this class assigns them, so they are filled from
     * outside through the public fields. appContent is the one the style, currency, location,
     * balance and localization helpers below read, so those helpers can only run after it has been
     * set.
     */
    public JSONObject appContent = null, networkAppContent = null;
    public JSONArray menuItems = null, pushNotificationHistory = null;
    public JSONObject stripeCustomer = null, openEdgeCustomer = null, monerisCustomer = null;
    /**
     * Built in onCreate from the application context, so the queue outlives any single activity.
     * Every web-service helper in this class adds its request here, so calling one of them before
     * onCreate would find the field still null.
     */
    public RequestQueue httpRequestQueue = null;
    public Card creditDebitCard = null;
    /**
     * Created eagerly, unlike the other shared fields, so other code can add to the cart at once
     * without a null check.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    /**
     * Created in onCreate. The engine binds asynchronously, so it may be asked to speak only after
     * the init callback has set textToSpeechReady.
     */
    public TextToSpeech textToSpeech = null;
    /**
     * Becomes true only from the OnInitListener, and only when the status is SUCCESS. speakText
     * checks it first and drops the text while it is false.
     */
    private boolean textToSpeechReady = false;
    /**
     * Set by PushNotificationOpenedHandler when the user taps a notification. No method in this
     * class sets it back to false.
     */
    public boolean openedPushNotification = false;

    /**
     * The outer key is a full string id and the inner key a language code, "en" or "it". The map
     * is filled once in the static block and only read after that, by getLocalizedString. Because
     * it is static, the text exists before onCreate and even while appContent is still null.
     */
    private static Map<String, Map<String, String>> localizedStrings = new HashMap<>();

    /**
     * Returns the object captured in onCreate. Methods in this class also call it on themselves,
     * and once onCreate has run that reaches this same object.
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Maps an image URL to its decoded bitmap. DownloadBitmapTask writes it when a download
     * finishes; bitmapCacheContainsImage and preloadImages read it. No method here removes
     * entries, so cached bitmaps stay for the life of the process.
     */
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

    static {

        // Runs once when the class is loaded, before any instance exists. The field initializer
        // above runs first in textual order, so reassigning the map here still leaves an empty map
        // to fill.
        Log.i("INFO", "Inside Static Initializer for App Manager");
        localizedStrings = new HashMap<>();

        // The variable is reused, but each entry below gets a fresh HashMap. If one map were
        // reused across puts, every id would end up sharing the last pair of texts.
        Map<String, String> dictionary;

        dictionary = new HashMap<>();
        dictionary.put("en", "Welcome");
        dictionary.put("it", "Benvenuto");
        // Ids are matched exactly, case included. A caller must pass the same literal to
        // getLocalizedString, or the lookup finds no dictionary.
        localizedStrings.put("com.syvator.SyvaTor.STRING_WELCOME", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Ready to experience the");
        dictionary.put("it", "Pronto a sperimentare");
        // The greeting is split across LINE_1 and LINE_2 so a screen can lay the parts out as
        // separate lines. Both languages break the sentence at the same point, so the two ids
        // always read as one sentence when joined.
        localizedStrings.put("com.syvator.SyvaTor.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "future of car washing?");
        dictionary.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.syvator.SyvaTor.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Get Started");
        dictionary.put("it", "Iniziamo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_WELCOME_FRAGMENT_GET_STARTED", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Location Verification");
        dictionary.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", dictionary);

        dictionary = new HashMap<>();
        // The embedded \n characters force line breaks wherever the English text is shown. The
        // Italian text has none, so it wraps only by the width of the view.
        dictionary.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        dictionary.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "No Thanks");
        dictionary.put("it", "No Grazie");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Yes, Confirm My Location");
        dictionary.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Wallet Balance");
        dictionary.put("it", "Saldo Disponibile");
        localizedStrings.put("com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Reward Points");
        dictionary.put("it", "Punti Premio");
        localizedStrings.put("com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Welcome");
        dictionary.put("it", "Benvenuto");
        // Identical text under a different id still needs its own entry, because lookup is by
        // exact id only. There is no fallback to a shared "Welcome" key.
        localizedStrings.put("com.syvator.SyvaTor.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "More");
        dictionary.put("it", "Altro");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MENU_ITEM_MORE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Member Summary");
        dictionary.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Vehicle and Plan");
        dictionary.put("it", "Veicolo e Piano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your membership summary");
        dictionary.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Welcome");
        dictionary.put("it", "Benvenuto");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Change Plan");
        dictionary.put("it", "Cambia Piano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "License Plate Scanning");
        dictionary.put("it", "Scansione Targa");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Welcome");
        dictionary.put("it", "Benvenuto");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Plan");
        dictionary.put("it", "Aggiorna Piano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", dictionary);

        dictionary = new HashMap<>();
        // The newline splits the button label over two lines in both languages, unlike the
        // single-line "Cancel Plan" entry used on the cancel screen.
        dictionary.put("en", "Cancel\nPlan");
        dictionary.put("it", "Cancella\nPiano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Continue");
        dictionary.put("it", "Continua");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Cancel Plan");
        dictionary.put("it", "Cancella Piano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "EMAIL");
        dictionary.put("it", "EMAIL");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "VEHICLE");
        dictionary.put("it", "VEICOLO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "PLAN");
        dictionary.put("it", "PIANO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Cancel My Plan");
        dictionary.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", dictionary);

        dictionary = new HashMap<>();
        // Blank lines inside the text, "\n\n", put a paragraph gap between the apology and the
        // instruction. The rest of each language's text is broken by single newlines at different
        // points.
        dictionary.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        dictionary.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Billing");
        dictionary.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Plan");
        dictionary.put("it", "Registra");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        dictionary.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "CARD");
        dictionary.put("it", "CARTA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "VEHICLE");
        dictionary.put("it", "VEICOLO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "PLAN");
        dictionary.put("it", "PIANO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "TOTAL");
        dictionary.put("it", "TOTALE");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select reload amount above");
        dictionary.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        dictionary.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select your wash type below");
        dictionary.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "My Reward Points");
        dictionary.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Reward Chart");
        dictionary.put("it", "Tabella Premi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Ready to Redeem?");
        dictionary.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "eGift Cards");
        // Some entries carry the same text in both languages. They still need both keys, because a
        // missing "it" entry would make the lookup return null whenever the language code is "it".
        dictionary.put("it", "eGift Cards");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select your gift amount and pay!");
        dictionary.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "RECIPIENT");
        dictionary.put("it", "DESTINATARIO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "CARD");
        dictionary.put("it", "CARTA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "DELIVERY DATE");
        dictionary.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_DELIVERY_DATE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Choose date");
        dictionary.put("it", "Scegli la data");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "TOTAL");
        dictionary.put("it", "TOTALE");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select gift amount above");
        dictionary.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter gift recipient email");
        dictionary.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter Recipient Email");
        dictionary.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Recipient Email Address");
        dictionary.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Earn Free Money");
        dictionary.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_CODE_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "View My Completed Referrals");
        dictionary.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "SEND YOUR PROMO CODE");
        dictionary.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Address");
        dictionary.put("it", "Indirizzo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_ADDRESS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Get Directions");
        dictionary.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Phone");
        dictionary.put("it", "Telefono");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_PHONE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Call Us");
        dictionary.put("it", "Chiamaci");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_CALL_US", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Hours");
        dictionary.put("it", "Ore");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_HOURS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Email");
        dictionary.put("it", "Email");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_EMAIL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Email Us");
        dictionary.put("it", "Inviaci Una Email");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_EMAIL_US", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Website");
        // Same text for both languages. As with the other duplicated pairs, the entry must still
        // list both codes.
        dictionary.put("it", "Website");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_WEBSITE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Open");
        dictionary.put("it", "Apri");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONTACT_FRAGMENT_OPEN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Fleet Wash Program");
        dictionary.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Contact Us");
        dictionary.put("it", "Contattaci");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Wash History");
        dictionary.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MENU_ITEM_USAGE_HISTORY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Messages");
        dictionary.put("it", "Messaggi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MENU_ITEM_MESSAGES", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Rate This App");
        dictionary.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MENU_ITEM_RATE_THIS_APP", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Tell a Friend");
        dictionary.put("it", "Condividi con un Amico");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MENU_ITEM_TELL_FRIEND", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Settings");
        dictionary.put("it", "Impostazioni");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MENU_ITEM_SETTINGS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "ACCOUNT");
        dictionary.put("it", "ACCOUNT");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_ACCOUNT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter Your Phone Number");
        dictionary.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Phone Number");
        dictionary.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Your Card");
        dictionary.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Card");
        dictionary.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Change Your Password");
        dictionary.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Change Password");
        dictionary.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Redeem");
        dictionary.put("it", "Riscatta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Start Washing");
        dictionary.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Points");
        dictionary.put("it", "Punti");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "BONUS");
        dictionary.put("it", "BONUS");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "BONUS for You");
        dictionary.put("it", "BONUS per Te");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "BONUS");
        dictionary.put("it", "BONUS");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "CARD");
        dictionary.put("it", "CARTA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "TOTAL");
        dictionary.put("it", "TOTALE");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Manage Devices");
        dictionary.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "NOTIFICATIONS");
        dictionary.put("it", "NOTIFICHE");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Push Notifications");
        dictionary.put("it", "Notifiche Push");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "HELP");
        dictionary.put("it", "AIUTO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_HELP", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Contact Support");
        dictionary.put("it", "Contatto di Supporto");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Version");
        dictionary.put("it", "Versione");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_VERSION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sign Out");
        dictionary.put("it", "Disconnettiti");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SETTINGS_FRAGMENT_SIGN_OUT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        dictionary.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "CARD");
        dictionary.put("it", "CARTA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "SERVICE");
        dictionary.put("it", "SERVIZIO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "TOTAL");
        dictionary.put("it", "TOTALE");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "REFERRAL CODE");
        dictionary.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "COUPON CODE");
        dictionary.put("it", "CODICE COUPON");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "VEHICLE");
        dictionary.put("it", "VEICOLO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter Referral Code");
        dictionary.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please enter your friend's referral code below and you will both save money");
        dictionary.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter Coupon Code");
        dictionary.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please enter a valid coupon code below to save money on your wash program");
        dictionary.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "My Vehicles");
        dictionary.put("it", "I Miei Veicoli");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Done");
        dictionary.put("it", "Fatto");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select or add a vehicle");
        dictionary.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Vehicle");
        dictionary.put("it", "VEICOLO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Add Vehicle");
        dictionary.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Add New Plan");
        dictionary.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.syvator.SyvaTor.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select Plan");
        dictionary.put("it", "Seleziona Piano");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Continue");
        dictionary.put("it", "Continua");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Add Billing");
        dictionary.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        dictionary.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "CARD");
        dictionary.put("it", "CARTA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "VEHICLE");
        dictionary.put("it", "VEICOLO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "PLAN");
        dictionary.put("it", "PIANO");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "TOTAL");
        dictionary.put("it", "TOTALE");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "COUPON CODE");
        dictionary.put("it", "CODICE COUPON");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "REFERRAL CODE");
        dictionary.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select your vehicle");
        dictionary.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter to save");
        dictionary.put("it", "Invio per salvare");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Purchase Plan");
        dictionary.put("it", "Registrati");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Per Month");
        dictionary.put("it", "Al Mese");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter Referral Code");
        dictionary.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please enter your friend's referral code below and you will both save money");
        dictionary.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter Coupon Code");
        dictionary.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please enter a valid coupon code below to save money on your wash program");
        dictionary.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Per Month");
        dictionary.put("it", "Per Mese");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Completed Referrals");
        dictionary.put("it", "Referral Completati");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "No Completed\nReferrals Yet");
        dictionary.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter to save");
        dictionary.put("it", "Invio per salvare");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select your vehicle");
        dictionary.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter account email");
        dictionary.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        dictionary.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Add New Vehicle");
        dictionary.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter the details of your vehicle below");
        dictionary.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Save");
        dictionary.put("it", "Salva");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select Make");
        dictionary.put("it", "Seleziona Marca");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select Model");
        dictionary.put("it", "Seleziona il Modello");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Select Color");
        dictionary.put("it", "Seleziona il Colore");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Enter License Plate Number");
        dictionary.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", dictionary);

        dictionary = new HashMap<>();
        // This text ends in a space, and the second part below starts with a period. Joining part
        // 1 + order id + part 2 gives, with id 1234, "...your order reference ID is 1234. The
        // attendant will scan...".
        dictionary.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        dictionary.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", dictionary);

        dictionary = new HashMap<>();
        // The Italian second part says something different from the English one after the order
        // id. The join with part 1 still works the same way, because both begin with ". ".
        dictionary.put("en", ". The attendant will scan your phone to verify your purchase.");
        dictionary.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Order Complete!");
        dictionary.put("it", "Ordine Completato!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Plate");
        dictionary.put("it", "Targa");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Next Billing Date");
        dictionary.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Cancellation Date");
        dictionary.put("it", "Data di Annullamento");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", dictionary);

        dictionary = new HashMap<>();
        // Part 1 ends in a space and part 2 begins with one, so a number fits between them. With
        // 3, the English reads "Not enough points yet! You need 3 more points to redeem."
        dictionary.put("en", "Not enough points yet! You need ");
        dictionary.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", " more points to redeem.");
        dictionary.put("it", " punti in piu.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", dictionary);

        dictionary = new HashMap<>();
        // Paired with MESSAGE_2 around an amount. With "$5.00" the English reads "Just click 'Yes'
        // below if you would like to add $5.00 to your account balance (wallet)."
        dictionary.put("en", "Just click 'Yes' below if you would like to add ");
        dictionary.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", " to your account balance (wallet).");
        dictionary.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please select a card");
        dictionary.put("it", "Seleziona una carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", dictionary);

        dictionary = new HashMap<>();
        // The trailing space lets a card label be appended directly, e.g. "Pay with " + "Visa
        // 4242" gives "Pay with Visa 4242".
        dictionary.put("en", "Pay with ");
        dictionary.put("it", "Paga con ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        dictionary.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your Account Balance");
        dictionary.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        dictionary.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Pay with ");
        dictionary.put("it", "Paga con ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_PAY_WITH", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please select a card");
        dictionary.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_PLEASE_SELECT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Processing...");
        dictionary.put("it", "In Lavorazione...");
        localizedStrings.put("com.syvator.SyvaTor.STRING_PROCESSING", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Payment Successful");
        dictionary.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.syvator.SyvaTor.STRING_PAYMENT_SUCCESSFUL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Pay");
        dictionary.put("it", "Pagare");
        localizedStrings.put("com.syvator.SyvaTor.STRING_PAY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Buy Using Wallet");
        dictionary.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BUY_USING_BALANCE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Buy Using Coupon");
        dictionary.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BUY_USING_COUPON", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Use Coupon & Balance");
        dictionary.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BUY_USING_BALANCE_COUPON", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Use");
        dictionary.put("it", "Usa");
        localizedStrings.put("com.syvator.SyvaTor.STRING_USE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Balance");
        dictionary.put("it", "Prepagato");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Coupon");
        dictionary.put("it", "Coupon");
        localizedStrings.put("com.syvator.SyvaTor.STRING_COUPON", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Please be sure to enter a referral code in order to save it.");
        dictionary.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_CODE_ERROR", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Congratulations!");
        dictionary.put("it", "Congratulazioni!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONGRATULATIONS", dictionary);

        dictionary = new HashMap<>();
        // Ends in a comma and a space so a name can follow; STRING_CONGRATULATIONS is the form
        // without a name.
        dictionary.put("en", "Congratulations, ");
        dictionary.put("it", "Congratulazioni, ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONGRATULATIONS_COMMA", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Is This Email Correct?");
        dictionary.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.syvator.SyvaTor.STRING_IS_THIS_EMAIL_CORRECT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "No");
        dictionary.put("it", "No");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NO", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Yes");
        dictionary.put("it", "Si");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YES", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Change Password");
        dictionary.put("it", "Cambia la Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CHANGE_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Current Password");
        dictionary.put("it", "Password Attuale");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CURRENT_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "New Password");
        dictionary.put("it", "Nuova Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NEW_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Confirm New Password");
        dictionary.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONFIRM_NEW_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Change Your Password");
        dictionary.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CHANGE_YOUR_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Update Card");
        dictionary.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_UPDATE_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Add New Card Details");
        dictionary.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ADD_NEW_CARD_DETAILS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "No Usage Yet");
        dictionary.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NO_USAGE_YET", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Tap Here\nto Continue");
        dictionary.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.syvator.SyvaTor.STRING_TAP_HERE_TO_CONTINUE", dictionary);

        dictionary = new HashMap<>();
        // Long multi-line message whose line breaks differ by language. The English text has a
        // blank line after the first sentence; the Italian one does not.
        dictionary.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        dictionary.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CAMERA_PERMISSION_ERROR", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "No Internet Connection");
        dictionary.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NO_INTERNET_CONNECTION_TITLE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        dictionary.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NO_INTERNET_CONNECTION_MESSAGE", dictionary);

        dictionary = new HashMap<>();
        // Ends in a space so the text it is joined with follows directly after "on " or "per ".
        dictionary.put("en", "Here's a free credit on ");
        dictionary.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Error");
        dictionary.put("it", "Errore");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ERROR", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Referral Code");
        dictionary.put("it", "Codice Passaparola");
        localizedStrings.put("com.syvator.SyvaTor.STRING_REFERRAL_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Done");
        dictionary.put("it", "Fatto");
        localizedStrings.put("com.syvator.SyvaTor.STRING_DONE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Cancel");
        dictionary.put("it", "Cancella");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CANCEL", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Save Card");
        dictionary.put("it", "Salva Carta");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SAVE_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Order Complete!");
        dictionary.put("it", "Ordine Completato!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ORDER_COMPLETE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        dictionary.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.syvator.SyvaTor.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Loading vehicles... please wait a second and try again.");
        dictionary.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_LOADING_VEHICLES_ERROR_MESSAGE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Is This Email Correct?");
        dictionary.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.syvator.SyvaTor.STRING_IS_EMAIL_CORRECT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Current Stored Card");
        dictionary.put("it", "Carta Memorizzata");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CURRENT_STORED_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sign Up or Sign Into Your Account");
        dictionary.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SIGN_UP_OR_SIGN_IN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Check out this great new app I'm using");
        dictionary.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SHARE_EMAIL_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "How do you like this app so far");
        dictionary.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.syvator.SyvaTor.STRING_RATE_APP_HOW_DO_YOU_LIKE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "It's OK");
        dictionary.put("it", "E' OK");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ITS_OK", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "It's Great!");
        dictionary.put("it", "E' GRANDE!");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ITS_GREAT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "We'd love to hear more");
        dictionary.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.syvator.SyvaTor.STRING_RATE_LOVE_TO_HEAR_MORE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        dictionary.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NEGATIVE_RATING_PROMPT_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Not Now");
        dictionary.put("it", "Non Adesso");
        localizedStrings.put("com.syvator.SyvaTor.STRING_NOT_NOW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Give Feedback");
        dictionary.put("it", "Scrivici");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIVE_FEEDBACK", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Excellent");
        dictionary.put("it", "Eccellente");
        localizedStrings.put("com.syvator.SyvaTor.STRING_EXCELLENT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Give Rating");
        dictionary.put("it", "Scrivi Recensione");
        localizedStrings.put("com.syvator.SyvaTor.STRING_GIVE_RATING", dictionary);

        dictionary = new HashMap<>();
        // The \n\n pairs separate three paragraphs in both languages, so the dialog that shows it
        // gets paragraph spacing without extra layout.
        dictionary.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        dictionary.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_POSITIVE_RATING_PROMPT_BODY", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Cancellation Complete");
        dictionary.put("it", "Cancellazione Completata");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CANCELLATION_COMPLETE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Reset Your Password");
        dictionary.put("it", "Resetta la tua Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_RESET_YOUR_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        dictionary.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Email Address");
        dictionary.put("it", "Indirizzo Email");
        localizedStrings.put("com.syvator.SyvaTor.STRING_EMAIL_ADDRESS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Confirm Email Address");
        dictionary.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONFIRM_EMAIL_ADDRESS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Password");
        dictionary.put("it", "Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Confirm Password");
        dictionary.put("it", "Conferma Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_CONFIRM_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Reset My Password");
        dictionary.put("it", "Resetta la Password");
        localizedStrings.put("com.syvator.SyvaTor.STRING_RESET_MY_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your Password is Reset");
        dictionary.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YOUR_PASSWORD_IS_RESET", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Forgot Your Password?");
        dictionary.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.syvator.SyvaTor.STRING_FORGOT_YOUR_PASSWORD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sign In");
        dictionary.put("it", "Accedi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SIGN_IN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sign Up");
        dictionary.put("it", "Iscriviti");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SIGN_UP", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Create New Account");
        dictionary.put("it", "Crea Account");
        localizedStrings.put("com.syvator.SyvaTor.STRING_JOIN_NOW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your Membership Awaits");
        dictionary.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YOUR_MEMBERSHIP_AWAITS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        dictionary.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Member Sign Up");
        dictionary.put("it", "Iscrizione Membro");
        localizedStrings.put("com.syvator.SyvaTor.STRING_MEMBER_SIGN_UP", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        dictionary.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your login info below\nto access your member perks.");
        dictionary.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Start Washing Now");
        dictionary.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.syvator.SyvaTor.STRING_START_WASHING_NOW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        dictionary.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sign Up Now");
        dictionary.put("it", "Iscriviti Ora");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SIGN_UP_NOW", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your login info below\nto access your wash account.");
        dictionary.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your eGift Account");
        dictionary.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YOUR_EGIFT_ACCOUNT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        dictionary.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Account Sign Up");
        dictionary.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        dictionary.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your login info below\nto send a gift card now.");
        dictionary.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your Bonus Awaits");
        dictionary.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YOUR_BONUS_AWAITS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        dictionary.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        dictionary.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        dictionary.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your login info below\nto access your rewards.");
        dictionary.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your Points Balance");
        dictionary.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YOUR_POINTS_BALANCE", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        dictionary.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your login info below\nto access your reward points.");
        dictionary.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        dictionary.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Your Account");
        dictionary.put("it", "Il Tuo Account");
        localizedStrings.put("com.syvator.SyvaTor.STRING_YOUR_ACCOUNT", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        dictionary.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your info below to\ncreate your account.");
        dictionary.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Just enter your login info below\nto access your account.");
        dictionary.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.syvator.SyvaTor.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "First Name");
        dictionary.put("it", "Nome di Battesimo");
        localizedStrings.put("com.syvator.SyvaTor.STRING_FIRST_NAME", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Sign Me Up");
        dictionary.put("it", "Iscrivimi");
        localizedStrings.put("com.syvator.SyvaTor.STRING_SIGN_ME_UP", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "How to Redeem");
        dictionary.put("it", "Come Riscattare");
        localizedStrings.put("com.syvator.SyvaTor.STRING_HOW_TO_REDEEM", dictionary);

        dictionary = new HashMap<>();
        dictionary.put("en", "Coupon Details");
        dictionary.put("it", "Dettagli del Coupon");
        // To add a string, add a block like these with both "en" and "it". An id that has only one
        // language yields null for the other.
        localizedStrings.put("com.syvator.SyvaTor.STRING_COUPON_DETAILS", dictionary);
    }

    @Override
    public void onCreate() {

        // super.onCreate() runs first, and then the instance is published, so every listener and
        // handler created after that can use getInstance().
        super.onCreate();
        // This must come before the getInstance() calls later in this method (getStoredDeviceId
        // and saveDeviceTokenPlayerId), which would otherwise dereference null.
        instance = this;
        // The application context keeps the queue from holding a reference to any activity.
        // saveDeviceTokenPlayerId, called just below, needs this queue to exist already.
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // These callbacks only log each activity's lifecycle changes. They change no state.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // The first argument is the logcat level, the second the in-app alert level, so the SDK
        // logs verbosely but never shows visual debug alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        // Tapping a notification will run PushNotificationOpenedHandler, which only sets
        // openedPushNotification.
        OneSignal.setNotificationOpenedHandler(new PushNotificationOpenedHandler());

        // The state is read right after initialization, so on a first launch the player id or push
        // token may not be available yet. The check below then skips both storing and sending
        // until a later launch provides them.
        OSDeviceState deviceState = OneSignal.getDeviceState();
        String playerId = deviceState.getUserId();
        String deviceToken = deviceState.getPushToken();

        Log.i("INFO", "----------------------------------------------------------------");
        Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
        Log.i("INFO", "----------------------------------------------------------------");

        // Both ids must be non-null and non-empty. A partial pair is neither stored nor sent to
        // the server.
        if ((playerId != null && !playerId.isEmpty()) && (deviceToken != null && !deviceToken.isEmpty())) {

            // The same private preferences file name is used by every method in this class. These
            // two keys are written here; KEY_DEVICE_ID is only ever read in this class.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.syvator.SyvaTor.KEY_ONESIGNAL_PLAYER_ID", playerId);
            editor.putString("com.syvator.SyvaTor.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
            // commit() writes synchronously, so the values are on disk before the server call
            // below is queued and before any other component reads them.
            editor.commit();

            // getStoredDeviceId returns "" when no device id has been saved. The server call needs
            // a device id, so without one the token pair stays only in local preferences for now.
            if (getInstance().getStoredDeviceId().equals("")) {

                Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");

            } else {

                getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
            }
        }

        // Binding to the engine is asynchronous. The listener runs later, and until then
        // textToSpeechReady stays false.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");

                // Any other status leaves the flag false, so speakText does nothing for the rest
                // of the process.
                if (status == TextToSpeech.SUCCESS) {

                    textToSpeechReady = true;
                }
            }
        });

        textToSpeech.setLanguage(Locale.US);
    }

    /**
     * Only logs. Nothing is released here, including bitmapCache.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    /**
     * Only logs. The platform does not call onTerminate on real devices, so shutdown work placed
     * here would not run there.
     */
    @Override
    public void onTerminate() {

        super.onTerminate();
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Sends the app id, the stored device id, the push token and the player id as a JSON body to
     * the device-token web service. The call is fire-and-forget: both listeners only log, and the
     * caller learns nothing of the outcome.
     */
    public void saveDeviceTokenPlayerId(final String deviceToken, final String oneSignalPlayerId) {

        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + oneSignalPlayerId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The device id comes from preferences, not from the caller. onCreate checks it before
        // calling, but this method does not, so any other caller must make sure a device id is
        // stored.
        String deviceId = getInstance().getStoredDeviceId();

        Map<String, String> postParams = new HashMap<>();
        // getAppId falls back to a built-in default when no app id has been saved.
        postParams.put("appid", getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("devicetoken", deviceToken);
        postParams.put("playerid", oneSignalPlayerId);

        Response.Listener<JSONObject> webServiceResponseListener =

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject webServiceResponse) {

                        // The response is only logged. A server-side error reported inside the
                        // JSON is not told apart from success.
                        Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + webServiceResponse.toString() + "]");
                    }
                };

        Response.ErrorListener webServiceErrorListener =

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
                    }
                };

        // Giving JsonObjectRequest a non-null JSON body makes Volley send a POST with a JSON
        // content type. postParams is copied into a JSONObject of string values.
        JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest("https://api.service.example/ws/savedevicetokenplayerid.php", new JSONObject(postParams), webServiceResponseListener, webServiceErrorListener);
        // Turns off Volley's response cache for this request, so each call goes to the network
        // instead of being answered from a stored response.
        httpJsonObjectRequest.setShouldCache(false);
        // add() returns at once. The listeners run later, when Volley delivers the result on the
        // main thread.
        httpRequestQueue.add(httpJsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.service.example/ws/savedevicetokenplayerid.php], Post Parameters [" + postParams.toString() + "]");
    }

    public void sendDebugMessage(final String debugMessage) {

        // Needs appContent with a "styles" object. optString gives "" when the flag is absent,
        // which counts as disabled.
        String sendDebugEmailEnabled = getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // Only the exact value "Y" turns sending on; "y", "yes" or "true" leave it off.
        boolean sendDebugEmailIsEnabled = !sendDebugEmailEnabled.isEmpty() && sendDebugEmailEnabled.equals("Y");

        if (sendDebugEmailIsEnabled) {

            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");

            Map<String, String> postParams = new HashMap<>();
            // Unlike the other requests in this class, no app, device or location id is attached;
            // the body holds only the message.
            postParams.put("debugmessage", debugMessage);

            Response.Listener<JSONObject> webServiceResponseListener =

                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject webServiceResponse) {

                            Log.i("INFO", "Web Service Response (Send Debug Message) = [" + webServiceResponse.toString() + "]");
                        }
                    };

            Response.ErrorListener webServiceErrorListener =

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                        }
                    };

            JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest("https://api.service.example/ws/senddebugmessage.php", new JSONObject(postParams), webServiceResponseListener, webServiceErrorListener);
            httpJsonObjectRequest.setShouldCache(false);
            httpRequestQueue.add(httpJsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://api.service.example/ws/senddebugmessage.php], Post Parameters [" + postParams.toString() + "]");
        }
    }

    public void createStripeCustomerId() {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values come from preferences. If either one was never saved, its "" default makes
        // the method return without sending anything.
        final String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
        final String email = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_EMAIL_ADDRESS", "");
        Log.i("INFO", "Create Stripe Customer ID... Email [" + email + "], Location ID [" + locationId + "]");

        if (!locationId.isEmpty() && !email.isEmpty()) {

            Map<String, String> postParams = new HashMap<>();
            postParams.put("appid", getInstance().getAppId());
            postParams.put("locationid", locationId);
            postParams.put("email", email);

            Response.Listener<JSONObject> webServiceResponseListener =

                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject webServiceResponse) {

                            Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + webServiceResponse.toString() + "]");

                            try {

                                // getBoolean throws JSONException when "error" is missing or not
                                // boolean-like, which sends control to the catch below. So the
                                // flag is set only when the server answers with an explicit false.
                                boolean errorInProcessingRequest = webServiceResponse.getBoolean("error");

                                if (!errorInProcessingRequest) {

                                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Set only on success. A failed, unparseable or unanswered
                                    // request leaves the earlier value in place, so the call can
                                    // simply be made again later.
                                    editor.putBoolean("com.syvator.SyvaTor.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                                    editor.commit();
                                }

                            } catch (JSONException jsonException) {

                                // A malformed response is only logged; the created flag is left
                                // unchanged.
                                Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + jsonException.getMessage() + "]");
                            }
                        }
                    };

            Response.ErrorListener webServiceErrorListener =

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                        }
                    };

            JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest("https://api.service.example/ws/stripecreatecustomerid.php", new JSONObject(postParams), webServiceResponseListener, webServiceErrorListener);
            httpJsonObjectRequest.setShouldCache(false);
            // Goes through getInstance() to the same queue that saveDeviceTokenPlayerId uses
            // directly through the field, once onCreate has run.
            getInstance().httpRequestQueue.add(httpJsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://api.service.example/ws/stripecreatecustomerid.php], Post Parameters [" + postParams.toString() + "]");
        }
    }

    /**
     * Forwards a scanned tag id to the tag web service together with the app, device and location
     * ids. The response is only logged, so the caller gets no result back.
     */
    public void processNfcTag(final String nfcId) {

        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = getInstance().getStoredDeviceId();
        // An unset location is sent as "" and does not stop the request, unlike
        // createStripeCustomerId, which needs both of its values first.
        String locationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");

        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("locationid", locationId);
        postParams.put("nfcid", nfcId);

        Response.Listener<JSONObject> webServiceResponseListener =

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject webServiceResponse) {

                        Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + webServiceResponse.toString() + "]");
                    }
                };

        Response.ErrorListener webServiceErrorListener =

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
                    }
                };

        JsonObjectRequest httpJsonObjectRequest = new JsonObjectRequest("https://api.service.example/ws/processnfctag.php", new JSONObject(postParams), webServiceResponseListener, webServiceErrorListener);
        httpJsonObjectRequest.setShouldCache(false);
        getInstance().httpRequestQueue.add(httpJsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.service.example/ws/processnfctag.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Returns "" rather than null when nothing is stored, so callers can test the result with
     * isEmpty() directly.
     */
    public String getAccessToken() {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.syvator.SyvaTor.KEY_ACCESS_TOKEN", "");
    }

    /**
     * Uses the same empty-string default; onCreate relies on it to detect a missing device id with
     * equals("").
     */
    public String getStoredDeviceId() {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.syvator.SyvaTor.KEY_DEVICE_ID", "");
    }

    public String getStripePublishableKey() {

        String stripePublishableKey = "";

        // Without appContent the key stays "", and callers receive that as-is.
        if (getInstance().appContent != null) {

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String selectedLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
            // Expects a "locations" array. optJSONArray returns null when it is absent, so the
            // loop needs appContent to include it.
            JSONArray locationDetails = getInstance().appContent.optJSONArray("locations");

            for (int i = 0 ; i < locationDetails.length() ; i++) {

                JSONObject location = locationDetails.optJSONObject(i);
                String locationId = location.optString("locationId");

                // The loop does not break, so if several locations share the selected id, the key
                // of the last one wins. For locations [A, B, A2] where A and A2 both have the
                // selected id, A2's key is returned.
                if (locationId.equals(selectedLocationId)) {

                    stripePublishableKey = location.optString("stripeApiPublishableKey");
                }
            }
        }

        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");

        return stripePublishableKey;
    }

    /**
     * Counts the distinct "groupId" values across all locations. Locations without a groupId all
     * add "", which counts as one more group: groups g1, g1, g2 and one missing give 3. appContent
     * must be loaded, since it is used without a null check.
     */
    public int getLocationGroupCount() {

        HashSet<String> uniqueGroups = new HashSet<>();
        JSONArray locationDetails = getInstance().appContent.optJSONArray("locations");

        for (int i = 0 ; i < locationDetails.length() ; i++) {

            JSONObject location = locationDetails.optJSONObject(i);
            uniqueGroups.add(location.optString("groupId"));
        }

        Log.i("INFO", "Get Location Group Count [" + uniqueGroups.size() + "]");

        return uniqueGroups.size();
    }

    public int getPixelValueFromDpValue(int dpValue) {

        double densityDpi = getResources().getDisplayMetrics().densityDpi;

        // DENSITY_DEFAULT is 160 dpi, so the multiplier is densityDpi / 160. On a 420 dpi screen
        // it is 2.625, and 10 dp becomes 26.25 pixels.
        double densityMultiplier = densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        double pixelValue = dpValue * densityMultiplier;

        // The cast truncates toward zero, so 26.25 returns 26, and a negative input such as -10 dp
        // becomes -26 rather than -27.
        return (int) pixelValue;
    }

    public Bitmap blurImage(Bitmap originalBitmap) {

        Bitmap outBitmap = null;

        // A null input returns null with no RenderScript work.
        if (originalBitmap != null) {

            // The output bitmap is made from the input, so its size and pixel format match what
            // the second allocation expects.
            outBitmap = Bitmap.createBitmap(originalBitmap);
            RenderScript renderScript = RenderScript.create(this);

            // There are separate input and output allocations because each blurred pixel depends
            // on unblurred neighbors; blurring in place would read pixels that were already
            // changed.
            Allocation inAlloc = Allocation.createFromBitmap(renderScript, originalBitmap);
            Allocation outAlloc = Allocation.createFromBitmap(renderScript, outBitmap);
            // U8_4 is four 8-bit channels, the layout of ARGB_8888 pixels, so the input bitmap
            // must use that config for the allocation to match.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // The intrinsic takes a radius above 0 and up to 25, so this is the strongest blur a
            // single pass can give.
            theIntrinsic.setRadius(25.0f);
            theIntrinsic.setInput(inAlloc);
            theIntrinsic.forEach(outAlloc);
            // The result lives in the allocation until it is copied back into the bitmap's pixels
            // here; without this step the returned bitmap would not show the blur.
            outAlloc.copyTo(outBitmap);
        }

        return outBitmap;
    }

    /**
     * Shows the download-credit dialog at most once per install. The preference flag is written
     * right after show(), so it is set whether or not the user taps OK. A missing
     * "downloadCreditReceived" counts as no credit; Double.valueOf throws on a non-numeric one.
     */
    public void checkDisplayDownloadCreditPrompt(Context contextFromActivity) {

        // Same preferences file as elsewhere in the class, reached through getInstance() instead
        // of this.
        SharedPreferences sharedPreferences = getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.syvator.SyvaTor.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        // Needs appContent with a "balance" object.
        String downloadCreditString = getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        double downloadCredit = downloadCreditString.isEmpty() ? 0.0 : Double.valueOf(downloadCreditString);

        // Both conditions must hold. With "5" and the flag false the dialog shows. "0" or "0.00"
        // never shows it and never sets the flag, so a later positive credit can still trigger it.
        if (downloadCredit > 0.0 && !downloadCreditAlertDisplayed) {

            String userFirstName = sharedPreferences.getString("com.syvator.SyvaTor.KEY_USER_FIRST_NAME", "");
            // With a stored first name X the title is "Congratulations, X!"; with none, the
            // localized generic title is used.
            String alertTitle = (userFirstName.isEmpty()) ? getLocalizedString("com.syvator.SyvaTor.STRING_CONGRATULATIONS") : "Congratulations, " + userFirstName + "!";
            String currencySymbol = getInstance().getCurrencySymbol();

            String virtualCardName = getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The raw credit string is used here, not the parsed double, so with a dollar code "5"
            // shows as "$5" and "5.00" as "$5.00".
            String alertMessage = "You earned a FREE " + currencySymbol + downloadCreditString + " credit on your " + virtualCardName + " for signing up and being a valued customer!";

            // The builder only creates the dialog; title, message and button are set on the dialog
            // itself. show() needs an activity context, which is why the caller passes its own
            // rather than the application's.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(contextFromActivity);
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            alertDialog.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.syvator.SyvaTor.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }
    }

    public String getCurrencySymbol() {

        // Starts from appContent's "app.currencySymbol" and lets a known currency code override
        // it.
        String currencySymbol = getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String currencyCode = getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Each line tests the same code, so at most one override applies. "GBP" gives the
        // pound-sign escape whatever the stored symbol is, while an unknown code such as "CHF"
        // keeps the stored symbol, which may be "".
        currencySymbol = (currencyCode.equals("USD")) ? "$" : currencySymbol;
        currencySymbol = (currencyCode.equals("CAD")) ? "$" : currencySymbol;
        currencySymbol = (currencyCode.equals("AUD")) ? "$" : currencySymbol;
        currencySymbol = (currencyCode.equals("GBP")) ? "\u00A3" : currencySymbol;
        currencySymbol = (currencyCode.equals("EUR")) ? "\u20AC" : currencySymbol;

        return currencySymbol;
    }

    /**
     * Same mapping without appContent: an unknown code gives "" because there is no stored
     * fallback, and a null code throws on equals().
     */
    public String getCurrencySymbol(String currencyCode) {

        String currencySymbol = "";

        currencySymbol = (currencyCode.equals("USD")) ? "$" : currencySymbol;
        currencySymbol = (currencyCode.equals("CAD")) ? "$" : currencySymbol;
        currencySymbol = (currencyCode.equals("AUD")) ? "$" : currencySymbol;
        currencySymbol = (currencyCode.equals("GBP")) ? "\u00A3" : currencySymbol;
        currencySymbol = (currencyCode.equals("EUR")) ? "\u20AC" : currencySymbol;

        return currencySymbol;
    }

    public String getTwitterDisplayDate(String twitterCreatedDateString) {

        // If parsing fails, the input is returned unchanged, so callers still get the original
        // text.
        String displayDate = twitterCreatedDateString;

        try {

            String twitterCreatedDatePattern = "EEE MMM dd HH:mm:ss Z yyyy";
            SimpleDateFormat sf = new SimpleDateFormat(twitterCreatedDatePattern);
            Date twitterCreatedDate = sf.parse(twitterCreatedDateString);

            // The gap to now, in whole seconds. A time in the future gives a negative value, which
            // lands in the first bucket and reads "just now".
            long diffInMilliSeconds = new Date().getTime() - twitterCreatedDate.getTime();
            long timeDiff = diffInMilliSeconds / 1000;

            // Buckets are checked in ascending order, so each one covers the range just above the
            // previous threshold. 150 s reaches the minutes bucket, and 150/60 = 2.5 gives "2
            // minutes ago"; 7200 s gives "2 hours ago"; 200000 s gives 2.31, so "2 days ago".
            if (timeDiff <= 1)
                return "just now";

            if (timeDiff < 20)
                return timeDiff + " seconds ago";

            if (timeDiff < 40)
                return "half a minute ago";

            if (timeDiff < 60)
                return "less than a minute ago";

            if (timeDiff <= 90)
                return "one minute ago";

            // 3540 s is 59 minutes, so 91 to 3540 s give 1 to 59 minutes by truncation. 91 s gives
            // "1 minutes ago", since the count is not singularised.
            if (timeDiff <= 3540)
                return (int) (timeDiff / 60.0) + " minutes ago";

            // 3541 to 5400 s, up to 90 minutes, all read "1 hour ago".
            if (timeDiff <= 5400)
                return "1 hour ago";

            // 5401 to 86400 s divide by 3600 and truncate, so 5401 gives "1 hours ago" and 86400
            // gives "24 hours ago".
            if (timeDiff <= 86400)
                return (int) (timeDiff / 3600.0) + " hours ago";

            // 86401 to 129600 s, up to 36 hours, read "1 day ago".
            if (timeDiff <= 129600)
                return "1 day ago";

            // 129601 to 604799 s give 1 to 6 days by truncation.
            if (timeDiff < 604800)
                return (int) (timeDiff / 86400.0) + " days ago";

            // 604800 to 777600 s, 7 to 9 days, read "1 week ago". Anything older falls through to
            // an absolute date.
            if (timeDiff <= 777600)
                return "1 week ago";

            // Older than nine days: full month name, day without padding, a comma and a four-digit
            // year, in the default locale.
            String desiredDatePattern = "MMMM d, yyyy";
            sf = new SimpleDateFormat(desiredDatePattern);
            displayDate = sf.format(twitterCreatedDate);

        } catch (ParseException parseException) {

            Log.e("ERROR", "Exception [" + parseException.getClass().getSimpleName() + "] Occurred... Message [" + parseException.getMessage() + "]");
        }

        return displayDate;
    }

    public String getInstagramDisplayDate(String instagramTakenAtDateString) {

        // Returns "" on any failure, including a non-numeric or null input. The method above
        // returns its input instead.
        String displayDate = "";

        try {

            // The input is Unix time in seconds; multiplying by 1000 gives the milliseconds Date
            // expects.
            Date instagramCreatedDate = new Date(Long.valueOf(instagramTakenAtDateString) * 1000);

            // Thresholds are in seconds
            long second = 1;
            long minute = second * 60;
            long hour = minute * 60;
            long day = hour * 24;

            long diffInMilliSeconds = new Date().getTime() - instagramCreatedDate.getTime();
            // After this division the variable holds whole seconds, not milliseconds.
            diffInMilliSeconds = diffInMilliSeconds / 1000;

            // Each branch truncates to the largest whole unit. 45 s gives "45s", 150 s gives 2.5
            // and so "2m", 7200 s gives "2h", 200000 s gives "2d", and 1300000 s gives
            // 1300000/604800 = 2.15, so "2w". A future time gives a negative "-Ns".
            if (diffInMilliSeconds < minute) {

                displayDate = diffInMilliSeconds + "s";

            } else if (diffInMilliSeconds < hour) {

                double rawInstagramDisplayValue = (double) diffInMilliSeconds / (double) minute;
                int instagramDisplayValue = (int) rawInstagramDisplayValue;

                displayDate = instagramDisplayValue + "m";

            } else if (diffInMilliSeconds < day) {

                double rawInstagramDisplayValue = (double) diffInMilliSeconds / (double) hour;
                int instagramDisplayValue = (int) rawInstagramDisplayValue;

                displayDate = instagramDisplayValue + "h";

            } else if (diffInMilliSeconds < (day * 7)) {

                double rawInstagramDisplayValue = (double) diffInMilliSeconds / (double) day;
                int instagramDisplayValue = (int) rawInstagramDisplayValue;

                displayDate = instagramDisplayValue + "d";

            } else {

                double rawInstagramDisplayValue = (double) diffInMilliSeconds / (double) (day * 7);
                int instagramDisplayValue = (int) rawInstagramDisplayValue;

                displayDate = instagramDisplayValue + "w";
            }

        } catch (Exception exception) {

            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        return displayDate;
    }

    /**
     * Maps a style's font family name to a bundled asset file name. An unknown name returns null,
     * and every caller in this class checks for that before loading a typeface. The map is rebuilt
     * on each call.
     */
    public String getFontFileName(String fontFamily) {

        HashMap<String, String> appFonts = new HashMap<>();
        appFonts.put("OpenSansBold", "OpenSans-Bold.ttf");
        appFonts.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        appFonts.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        appFonts.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        appFonts.put("OpenSansItalic", "OpenSans-Italic.ttf");
        appFonts.put("OpenSansLight", "OpenSans-Light.ttf");
        appFonts.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        appFonts.put("OpenSansRegular", "OpenSans-Regular.ttf");
        appFonts.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        appFonts.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        appFonts.put("RussoOne", "RussoOne.ttf");
        appFonts.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // One entry names an .otf file. The map stores full file names, so callers append them
        // unchanged after "fonts/".
        appFonts.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        String fontFileName = appFonts.get(fontFamily);
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontFamily + "]");

        return fontFileName;
    }

    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBar, TextView navigationBarTitle, ImageView leftArrowImage) {

        // Needs appContent with "styles". Each style key is optional, and an absent key leaves the
        // view's current appearance alone.
        String navigationBarTitleColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");

        // Only strings containing "rgb" are parsed, in the "rgb(r,g,b)" form that getColorWithRGB
        // expects.
        if (!navigationBarTitleColor.isEmpty() && navigationBarTitleColor.indexOf("rgb") >= 0) {

            navigationBarTitle.setTextColor(getInstance().getColorWithRGB(navigationBarTitleColor));
        }

        String navigationBarTitleFont = getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");

        if (!navigationBarTitleFont.isEmpty()) {

            String fontFileName = getInstance().getFontFileName(navigationBarTitleFont);

            if (fontFileName != null) {

                // createFromAsset loads the file from assets/fonts on every call; no typeface is
                // cached here.
                navigationBarTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }

        String navigationBarBackgroundClear = getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");

        if (!navigationBarBackgroundClear.isEmpty() && navigationBarBackgroundClear.equals("Y")) {

            // Alpha 0 makes the bar background fully transparent, so the RGB part has no visible
            // effect.
            navigationBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }

        // The arrow is optional, so callers without a back arrow pass null and the arrow color is
        // never read.
        if (leftArrowImage != null) {

            String navigationBarArrowColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");

            if (!navigationBarArrowColor.isEmpty() && navigationBarArrowColor.indexOf("rgb") >= 0) {

                leftArrowImage.setColorFilter(getInstance().getColorWithRGB(navigationBarArrowColor));
            }
        }
    }

    /**
     * Applies the "actionButtonFont" style by the same lookup as the navigation bar title. An
     * unset or unknown font leaves the button's typeface unchanged.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {

        String actionButtonFont = getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");

        if (!actionButtonFont.isEmpty()) {

            String fontFileName = getInstance().getFontFileName(actionButtonFont);

            if (fontFileName != null) {

                actionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }
    }

    /**
     * Same pattern for the "headerFont" style. appContent with "styles" must be present.
     */
    public void configureHeaderFont(Context context, TextView headerTextView) {

        String headerFont = getInstance().appContent.optJSONObject("styles").optString("headerFont");

        if (!headerFont.isEmpty()) {

            String fontFileName = getInstance().getFontFileName(headerFont);

            if (fontFileName != null) {

                headerTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }
    }

    /**
     * Only values containing "http" are loaded. Picasso fetches asynchronously and sets the image
     * when it arrives, replacing the view's current drawable.
     */
    public void configureBackButtonImage(Context context, ImageView backButtonImage) {

        String backButtonImageUrl = getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");

        if (!backButtonImageUrl.isEmpty() && backButtonImageUrl.indexOf("http") >= 0) {

            Picasso.with(context).load(backButtonImageUrl).into(backButtonImage);
        }
    }

    /**
     * Strips "rgb(" and ")", splits on commas and parses the first three parts: "rgb(12,34,56)"
     * gives red 12, green 34, blue 56. A space after a comma makes parseInt throw
     * NumberFormatException, and fewer than three parts throw ArrayIndexOutOfBoundsException, so
     * input must be in the compact form.
     */
    public int getColorWithRGB(String rgbColor) {

        Log.i("INFO", "Get Color from RGB [" + rgbColor + "]");

        int red = 0, green = 0, blue = 0;

        rgbColor = rgbColor.replace("rgb(", "").replace(")", "");
        String[] colorArray = rgbColor.split(",");

        red = Integer.parseInt(colorArray[0]);
        green = Integer.parseInt(colorArray[1]);
        blue = Integer.parseInt(colorArray[2]);

        return Color.rgb(red, green, blue);
    }

    public void printFormattedJsonObject(JSONObject jsonObject) {

        // Plain toString is the fallback if indented output fails.
        String stringOut = jsonObject.toString();

        try {

            // Indents nested levels by four spaces.
            stringOut = jsonObject.toString(4);

        } catch (JSONException jsonException) {}

        // Logcat truncates long messages, so output is logged in 4000-character chunks: a
        // 9000-character string logs as 4000, 4000 and 1000.
        while (stringOut.length() > 4000) {

            Log.i("INFO", stringOut.substring(0, 4000));
            stringOut = stringOut.substring(4000);
        }

        // Logs the remainder, at most 4000 characters. An exact multiple such as 8000 ends with a
        // full final chunk, not an empty one.
        if (stringOut.length() > 0) {

            Log.i("INFO", stringOut);
        }
    }

    /**
     * Same chunked, four-space-indented logging as printFormattedJsonObject, for arrays.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {

        String stringOut = jsonArray.toString();

        try {

            stringOut = jsonArray.toString(4);

        } catch (JSONException jsonException) {}

        while (stringOut.length() > 4000) {

            Log.i("INFO", stringOut.substring(0, 4000));
            stringOut = stringOut.substring(4000);
        }

        if (stringOut.length() > 0) {

            Log.i("INFO", stringOut);
        }
    }

    /**
     * Picks the minimum charge from Constants.PAYMENT_PROCESSOR: 0.50 for STRIPE, 0.10 for REALEX
     * or MONERIS, and 0 for any other value. Each line tests the same constant, so at most one
     * replaces the default.
     */
    public double getMinimumChargeAmount() {

        double minimumChargeAmount = 0;
        minimumChargeAmount = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) ? 0.50 : minimumChargeAmount;
        minimumChargeAmount = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? 0.10 : minimumChargeAmount;
        minimumChargeAmount = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? 0.10 : minimumChargeAmount;

        return minimumChargeAmount;
    }

    /**
     * Unlike getStripePublishableKey, this returns at the first matching location, so duplicate
     * ids resolve to the first one. It gives "" when appContent is null or no location matches.
     */
    public String getFavoriteLocationName() {

        String favoriteLocationName = "";

        if (getInstance().appContent != null) {

            SharedPreferences sharedPreferences = getInstance().getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String selectedLocationId = sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID", "");
            JSONArray locationDetails = getInstance().appContent.optJSONArray("locations");

            for (int i = 0 ; i < locationDetails.length() ; i++) {

                JSONObject location = locationDetails.optJSONObject(i);
                String locationId = location.optString("locationId");

                if (locationId.equals(selectedLocationId)) {

                    return location.optString("locationName");
                }
            }
        }

        return favoriteLocationName;
    }

    /**
     * Reverses serializeMenuItemOptionValues: records are separated by "<VALUES>", fields by
     * "<PARAMS>", and each field is "name:value".
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String serializedMenuItemOptionValues) {

        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();

        String[] menuItemOptionValuesParts;
        // Input without the record separator is treated as one record. An empty string yields one
        // empty record that fails the completeness check below, so the result is an empty list.
        if (serializedMenuItemOptionValues.contains("<VALUES>")) {

            menuItemOptionValuesParts = serializedMenuItemOptionValues.split("<VALUES>");

        } else {

            menuItemOptionValuesParts = new String[1];
            menuItemOptionValuesParts[0] = serializedMenuItemOptionValues;
        }

        for (String menuItemOptionValue : menuItemOptionValuesParts) {

            String[] menuItemOptionValueParams = menuItemOptionValue.split("<PARAMS>");
            String categoryId = "", itemId = "", optionId = "", valueId = "", title = "", price = "";

            for (String menuItemOptionValueParam : menuItemOptionValueParams) {

                // Matching on the full prefix with its colon keeps "itemId:" from matching a field
                // such as "itemIdX". The isEmpty guard makes the first occurrence of a field win
                // when it repeats.
                if (menuItemOptionValueParam.startsWith("categoryId:") && categoryId.isEmpty()) {

                    categoryId = menuItemOptionValueParam.replace("categoryId:", "");
                }

                if (menuItemOptionValueParam.startsWith("itemId:") && itemId.isEmpty()) {

                    itemId = menuItemOptionValueParam.replace("itemId:", "");
                }

                if (menuItemOptionValueParam.startsWith("optionId:") && optionId.isEmpty()) {

                    optionId = menuItemOptionValueParam.replace("optionId:", "");
                }

                if (menuItemOptionValueParam.startsWith("valueId:") && valueId.isEmpty()) {

                    valueId = menuItemOptionValueParam.replace("valueId:", "");
                }

                if (menuItemOptionValueParam.startsWith("title:") && title.isEmpty()) {

                    title = menuItemOptionValueParam.replace("title:", "");
                }

                if (menuItemOptionValueParam.startsWith("price:") && price.isEmpty()) {

                    price = menuItemOptionValueParam.replace("price:", "");
                }
            }

            // A record is kept only when all six fields are non-empty; otherwise it is dropped
            // silently. "categoryId:1<PARAMS>itemId:2<PARAMS>title:Large" lacks optionId, valueId
            // and price, so nothing is added for it.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {

                menuItemOptionValues.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));
            }
        }

        return menuItemOptionValues;
    }

    /**
     * Writes the fields in a fixed order as "name:value" joined by "<PARAMS>", and joins records
     * with "<VALUES>". An item with ids 1, 2, 3, 4, title Large and price 1.50 becomes
     * "categoryId:1<PARAMS>itemId:2<PARAMS>optionId:3<PARAMS>valueId:4<PARAMS>title:Large<PARAMS>price:1.50".
     * An empty list gives "".
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {

        ArrayList<String> menuItemOptionValuesSerialized = new ArrayList<>();

        for (MenuItemOptionValue menuItemOptionValue : menuItemOptionValues) {

            String menuItemOptionValueSerialized;

            menuItemOptionValueSerialized = "categoryId:" + menuItemOptionValue.getCategoryId();
            menuItemOptionValueSerialized = menuItemOptionValueSerialized + "<PARAMS>" + "itemId:" + menuItemOptionValue.getItemId();
            menuItemOptionValueSerialized = menuItemOptionValueSerialized + "<PARAMS>" + "optionId:" + menuItemOptionValue.getOptionId();
            menuItemOptionValueSerialized = menuItemOptionValueSerialized + "<PARAMS>" + "valueId:" + menuItemOptionValue.getValueId();
            menuItemOptionValueSerialized = menuItemOptionValueSerialized + "<PARAMS>" + "title:" + menuItemOptionValue.getTitle();
            menuItemOptionValueSerialized = menuItemOptionValueSerialized + "<PARAMS>" + "price:" + menuItemOptionValue.getPrice();

            menuItemOptionValuesSerialized.add(menuItemOptionValueSerialized);
        }

        // Values must not contain "<PARAMS>" or "<VALUES>", or deserialization will split them
        // apart.
        return TextUtils.join("<VALUES>", menuItemOptionValuesSerialized);
    }

    /**
     * Parses the same delimiter format as deserializeMenuItemOptionValues, with eleven named
     * fields per record.
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String serializedCarWashExtras) {

        ArrayList<CarWashExtraItem> carWashExtraItems = new ArrayList<>();

        String[] carWashExtrasParts;
        if (serializedCarWashExtras.contains("<VALUES>")) {

            carWashExtrasParts = serializedCarWashExtras.split("<VALUES>");

        } else {

            carWashExtrasParts = new String[1];
            carWashExtrasParts[0] = serializedCarWashExtras;
        }

        for (String carWashExtra : carWashExtrasParts) {

            String[] carWashExtraParams = carWashExtra.split("<PARAMS>");
            String extraId = "", extraName = "", extraDescription = "", price = "", textColor = "", gradientTopColor = "", gradientBottomColor = "", downgrade = "", tagIds = "", applySalesTax = "", salesTaxAmount = "";

            for (String carWashExtraParam : carWashExtraParams) {

                if (carWashExtraParam.startsWith("extraId:") && extraId.isEmpty()) {

                    extraId = carWashExtraParam.replace("extraId:", "");
                }

                if (carWashExtraParam.startsWith("extraName:") && extraName.isEmpty()) {

                    extraName = carWashExtraParam.replace("extraName:", "");
                }

                if (carWashExtraParam.startsWith("extraDescription:") && extraDescription.isEmpty()) {

                    extraDescription = carWashExtraParam.replace("extraDescription:", "");
                }

                if (carWashExtraParam.startsWith("price:") && price.isEmpty()) {

                    price = carWashExtraParam.replace("price:", "");
                }

                if (carWashExtraParam.startsWith("textColor:") && textColor.isEmpty()) {

                    textColor = carWashExtraParam.replace("textColor:", "");
                }

                if (carWashExtraParam.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {

                    gradientTopColor = carWashExtraParam.replace("gradientTopColor:", "");
                }

                if (carWashExtraParam.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {

                    gradientBottomColor = carWashExtraParam.replace("gradientBottomColor:", "");
                }

                if (carWashExtraParam.startsWith("downgrade:") && downgrade.isEmpty()) {

                    downgrade = carWashExtraParam.replace("downgrade:", "");
                }

                if (carWashExtraParam.startsWith("tagIds:") && tagIds.isEmpty()) {

                    tagIds = carWashExtraParam.replace("tagIds:", "");
                }

                if (carWashExtraParam.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {

                    applySalesTax = carWashExtraParam.replace("applySalesTax:", "");
                }

                if (carWashExtraParam.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {

                    salesTaxAmount = carWashExtraParam.replace("salesTaxAmount:", "");
                }
            }

            // extraDescription and tagIds may be empty. The other nine fields must all be present
            // and non-empty for an item to be built.
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty()) {

                // The constructor arguments follow the serialized field order.
                carWashExtraItems.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));
            }
        }

        return carWashExtraItems;
    }

    /**
     * Writes all eleven fields even when a value is empty, so an empty description becomes
     * "extraDescription:" and reads back as "".
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> carWashExtraItems) {

        ArrayList<String> carWashExtraItemsSerialized = new ArrayList<>();

        for (CarWashExtraItem carWashExtraItem : carWashExtraItems) {

            String carWashExtraItemSerialized;

            carWashExtraItemSerialized = "extraId:" + carWashExtraItem.getExtraId();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "extraName:" + carWashExtraItem.getExtraName();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "extraDescription:" + carWashExtraItem.getExtraDescription();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "price:" + carWashExtraItem.getPrice();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "textColor:" + carWashExtraItem.getTextColor();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "gradientTopColor:" + carWashExtraItem.getGradientTopColor();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "gradientBottomColor:" + carWashExtraItem.getGradientBottomColor();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "downgrade:" + carWashExtraItem.getDowngrade();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "tagIds:" + carWashExtraItem.getTagIds();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "applySalesTax:" + carWashExtraItem.getApplySalesTax();
            carWashExtraItemSerialized = carWashExtraItemSerialized + "<PARAMS>" + "salesTaxAmount:" + carWashExtraItem.getSalesTaxAmount();

            carWashExtraItemsSerialized.add(carWashExtraItemSerialized);
        }

        return TextUtils.join("<VALUES>", carWashExtraItemsSerialized);
    }

    public static String getLocalizedString(String lookupStringId) {

        // English is used while appContent has not been loaded.
        String userLanguageCode = "en";

        if (getInstance().appContent != null) {

            // Once appContent exists, its "app.languageCode" is used as-is and "app" must be
            // present. A missing code gives "", and only "en" and "it" have entries, so any other
            // code returns null.
            userLanguageCode = getInstance().appContent.optJSONObject("app").optString("languageCode");
        }

        // The id must be one of the keys registered in the static block for the inner lookup to
        // have a map to search.
        return localizedStrings.get(lookupStringId).get(userLanguageCode);
    }

    public void speakText(final String textToSpeak) {

        Log.i("INFO", "Speak Text [" + textToSpeak + "]");

        // Before the engine reports success, calls are logged and the text is dropped, not queued
        // for later.
        if (textToSpeechReady) {

            // QUEUE_ADD appends after any utterance still playing instead of cutting it off.
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null);
        }
    }

    public boolean bitmapCacheContainsImage(String imageUrlString) {

        boolean bitmapFound = false;

        // Only strings containing "http" are looked up. An empty or non-http string reports false
        // without touching the cache.
        if (!imageUrlString.isEmpty() && imageUrlString.indexOf("http") >= 0) {

            if (bitmapCache.get(imageUrlString) != null) {

                bitmapFound = true;
            }
        }

        Log.i("INFO", "Bitmap Cache Contains [" + imageUrlString + "] ... [" + bitmapFound + "]");

        return bitmapFound;
    }

    /**
     * Reads eight image URLs from appContent "styles" and starts one download for each URL that
     * contains "http" and is not yet cached. Calling again before earlier downloads finish starts
     * them again, and the later result replaces the earlier one under the same URL key.
     */
    public void preloadImages() {

        Log.i("INFO", "Preload Images...");

        String puzzleGameBackgroundImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        // The piece keys read from styles include "Retina" in their names, while the local
        // variables leave that word out.
        String puzzleGamePiece1ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGameBackgroundImageUrl) == null) {

                // A fresh task is made each time, because an AsyncTask instance can be executed
                // only once; execute() runs tasks one after another on a shared serial executor.
                new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
            }
        }

        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGameTitleImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
            }
        }

        if (!puzzleGamePiece1ImageUrl.isEmpty() && puzzleGamePiece1ImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGamePiece1ImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGamePiece1ImageUrl);
            }
        }

        if (!puzzleGamePiece2ImageUrl.isEmpty() && puzzleGamePiece2ImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGamePiece2ImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGamePiece2ImageUrl);
            }
        }

        if (!puzzleGamePiece3ImageUrl.isEmpty() && puzzleGamePiece3ImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGamePiece3ImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGamePiece3ImageUrl);
            }
        }

        if (!puzzleGamePiece4ImageUrl.isEmpty() && puzzleGamePiece4ImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGamePiece4ImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGamePiece4ImageUrl);
            }
        }

        if (!puzzleGamePiece5ImageUrl.isEmpty() && puzzleGamePiece5ImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGamePiece5ImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGamePiece5ImageUrl);
            }
        }

        if (!puzzleGamePiece6ImageUrl.isEmpty() && puzzleGamePiece6ImageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(puzzleGamePiece6ImageUrl) == null) {

                new DownloadBitmapTask().execute(puzzleGamePiece6ImageUrl);
            }
        }
    }

    /**
     * Downloads one URL per task in the background and stores the decoded bitmap in bitmapCache
     * from the main-thread callback. It is an inner class so it can reach the enclosing cache.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the callback.
         */
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(String... imageUrl) {

            // Only the first URL is used; any extra arguments are ignored.
            this.imageUrl = imageUrl[0];
            Bitmap rawBitmap = null;

            try {

                URL imageUrlObject = new URL(this.imageUrl);
                // decodeStream returns null for data that is not an image. Network and URL errors
                // are caught below, so either way the task yields null.
                rawBitmap = BitmapFactory.decodeStream(imageUrlObject.openStream());

            } catch (Exception exception) {

                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
            }

            return rawBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap rawBitmap) {

            Log.i("INFO", "Saving Bitmap to Cache from URL [" + this.imageUrl + "]");

            // A null result is not cached, so the next preloadImages call tries that URL again.
            if (rawBitmap != null) {

                bitmapCache.put(this.imageUrl, rawBitmap);
            }
        }
    }

    /**
     * An inner class so it can call the Application's sendBroadcast.
     */
    class PushNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler {

        // This fires when a remote notification is received; it broadcasts the receipt to the app.
        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {

            OSNotification notification = notificationReceivedEvent.getNotification();
            Log.i("INFO", "Received OneSignal Push Notification... Raw [" + notification.toString() + "], Payload Body [" + notification.getBody() + "]");

            // The intent carries only the action string, with no payload or target package, so
            // receivers registered for that action learn only that a notification arrived.
            Intent intent = new Intent();
            intent.setAction("com.syvator.SyvaTor.PUSH_NOTIFICATION_RECEIVED");
            sendBroadcast(intent);
        }
    }

    /**
     * An inner class so it can write the enclosing openedPushNotification field.
     */
    class PushNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenedResult openedNotificationResult) {

            OSNotification notification = openedNotificationResult.getNotification();
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + notification.getBody() + "], Raw Payload [" + notification.toString() + "]");

            // The body is logged but not kept; only this boolean reaches other code.
            openedPushNotification = true;
        }
    }

    /**
     * Sent as "appid" with every server request: the car wash chosen on START WASHING, or the
     * app's own id until one is chosen.
     */
    public String getAppId() {

        // A saved KEY_APP_ID takes precedence over the built-in default. No method in this class
        // writes that key.
        return getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.syvator.SyvaTor.KEY_APP_ID", "YOUR_APP_ID");
    }

    /**
     * A static nested class, because it needs nothing from the Application. Every callback only
     * logs the activity's class name, which gives a logcat trace of lifecycle changes.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // getLocalClassName gives the class name relative to the app package, keeping the log
            // lines short.
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
    }
}
