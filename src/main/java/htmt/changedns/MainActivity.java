/*
 * Reads the connected Wi-Fi network's IP address, gateway and two DNS servers into editable
 * fields, writes a static or DHCP setup back into that network's saved configuration, and runs a
 * download speed test. A spinner offers DNS presets: database profiles fill the leading positions
 * and resource presets follow, with four parallel lists and customDNSCount keeping names,
 * addresses and ids aligned by index. Add, edit and delete all go through confirmDNSDlg, which
 * shows a dialog and hands the typed values to an IDNSFunction callback. Applying settings either
 * writes the configuration at once or first turns Wi-Fi on and defers the write to
 * Globals.handler, whose message 1 runs Refresh and any pending updateWifiConf. The speed test
 * downloads a file in an AsyncTask while mRunnable samples the device's receive counter once a
 * second.
 */
package htmt.changedns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import htmt.changedns.db.DNSDBHandler;
import htmt.changedns.db.DNSItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
    
	Button btnTrafficStats,btnapply,btnadd,btnremove,btnupdate;
	Utilities util= new Utilities();
    WifiManager wifiManager = null;
    EditText edIp,edGateway,edDNS1,edDNS2;
    TextView headerText;
	CheckBox chkdhcp;

	/**
	 * Set when the user agrees to turn Wi-Fi on; Globals.handler reads it on message 1 to run
	 * updateWifiConf once, then clears it.
	 */
	boolean updatereq=false;
	private static final String DATABASE_NAME = "HTMT-DNS";
	
	Spinner spinner;
	/**
	 * The first onItemSelected call only clears this flag, so that first selection event leaves
	 * the DNS fields Refresh filled from live DHCP data untouched.
	 */
	boolean oncreating=true;
	/**
	 * dns_nameList, dns_primaryList and dns_secondaryList share one index per profile; any insert
	 * or remove must touch all of them at the same position.
	 */
	List<String> dns_nameList=null;
	List<String> dns_secondaryList=null;
	List<String> dns_primaryList=null;
	/**
	 * Holds ids for database profiles only, so it has customDNSCount entries; positions at or
	 * beyond that count belong to resource presets and have no id.
	 */
	List<Long> dns_idList=null;


	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int SENDLINK_EMAIL_ID = 2;
	private static final int RATING_ID = 14;
	private static final int MYAPPS_ID = 15;
	private static final int NOADS_VER_ID = 16;

		
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
	     menu.add(0, SENDLINK_EMAIL_ID, 0, R.string.shareapp);
	     menu.add(0, RATING_ID, 0, R.string.menu_rating);
	     menu.add(0, MYAPPS_ID, 0, R.string.menu_myapps);
	     menu.add(0, NOADS_VER_ID, 0, R.string.menu_noads_ver);
	     return true;
	   }

	 /**
	  * Number of leading spinner entries that come from the database; only positions 0 to
	  * customDNSCount-1 may be edited or removed. It goes up on add and down on delete.
	  */
	 private int customDNSCount=0;

	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 int which=item.getItemId();
		 if(!item.hasSubMenu())
		   {
		         switch(which)
		         {
		             case SENDLINK_EMAIL_ID:
		            	 sendemail();
		                 break;
		             case RATING_ID:
		            	 new AlertDialog.Builder(this)
		             	.setIcon(android.R.drawable.ic_dialog_info)
		             	.setTitle(R.string.app_name)
		             	.setMessage(R.string.isituseful)
		             	.setPositiveButton(R.string.give5star, new DialogInterface.OnClickListener() {
		             		public void onClick(DialogInterface dialog, int which) {
		             		        Toast.makeText(getApplicationContext(), R.string.thankyouverymuch, Toast.LENGTH_LONG).show();
		             		        gotomarket(getPackageName());
		             		}
		             		})
		             	.setNegativeButton(R.string.bad, new DialogInterface.OnClickListener() {
		             		public void onClick(DialogInterface dialog, int which) {
		             		   Toast.makeText(getApplicationContext(), R.string.thankyou, Toast.LENGTH_LONG).show();
		             		}
		             		
		             		})
		             	.show();
		             		
		                 break;
		             case NOADS_VER_ID:
		            	 gotomarket("htmt.wifisettings");
		            	break;
		             case MYAPPS_ID:
		            	 gotomyapps();
		                 break;

		         }
		     }
			 // Every item, handled or not, still returns the superclass result.
			 return super.onOptionsItemSelected(item);

	 }

	/**
	 * Tries the store app's market scheme first; if no activity can handle it, opens the same
	 * details page over the web instead.
	 */
	public void gotomarket(String appPackageName)
	{
	    try {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	    } catch (android.content.ActivityNotFoundException anfe) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}

	/**
	 * Shares a store link to this package through a chooser; the subject is the activity title.
	 */
	private void sendemail()
	{
		String msg="\nhttp://play.google.com/store/apps/details?id="+getPackageName();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_SUBJECT, getTitle());
		i.putExtra(Intent.EXTRA_TEXT,msg);
		startActivity(Intent.createChooser(i, getResources().getString(R.string.chooseclientapp)));
	}       
	   /**
	    * Same market-then-web fallback as gotomarket, pointed at the publisher's listing.
	    */
	   public void gotomyapps()
	   {
	       try {
	               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")));
	           } catch (android.content.ActivityNotFoundException anfe) {
	               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDev")));
	           }

	   	}
    @Override
    protected void onResume() {
    	// Re-registers this activity in Globals and reruns ad setup each time it comes to the
    	// front, then resumes the ad view if one exists.
    	Globals.listActivty=this;
        Globals.hasCreated=Globals.setupads();
    	if(Globals.adView!=null) Globals.adView.resume();
    	super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A custom title must be requested before setContentView, and its layout can only be set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        
		Globals.listActivty=this;
        Globals.hasCreated=Globals.setupads();
    	if(Globals.adView!=null) Globals.adView.resume();
    	
    	// Created on the UI thread, so its callbacks may touch views. Any message re-enables the
    	// buttons; only what==1 refreshes the fields and performs a deferred apply.
    	Globals.handler=new Handler(){

    		@Override
    		public void handleMessage(Message msg) {
    		    EnableButtons(true);
    			if(msg.what==1)
    			{
    	    	      	Refresh();
    	    	      	if(updatereq) updateWifiConf();
    	    	      	updatereq=false;
    			}
    		}
    		
    	};
	    dns_nameList= new  ArrayList<String> ();
	    dns_secondaryList=new ArrayList<String> ();
	    dns_primaryList=new ArrayList<String> ();
	    dns_idList=new ArrayList<Long> ();
	    
	    // The database name is appended directly to the Globals directory string; if that is null
	    // the bare name is used.
	    String dbPath=Globals.getTMHTDir();
	    if(dbPath!=null) dbPath+=	DATABASE_NAME;
	    else dbPath=	DATABASE_NAME;
	    try
	    {
	    	Globals.db = new DNSDBHandler(this,dbPath);
	    	Globals.db.opendb();
	    	// Database profiles are loaded first so they take indices 0 to customDNSCount-1. If
	    	// opening or reading fails, the count is reset to 0 and only presets follow.
	    	customDNSCount = Globals.db.getAllDNS(dns_nameList, dns_primaryList, dns_secondaryList,dns_idList);
	    }
	    catch(Exception e)
	    {
	    	customDNSCount=0;
	    	Toast.makeText(getApplicationContext(),"Unable to open database file " + dbPath,Toast.LENGTH_LONG).show();
	    }
	    // Presets are appended after the custom block. The three resource arrays must have equal
	    // length and order, and dns_idList gets nothing from them.
	    dns_nameList.addAll(Arrays.asList(getResources().getStringArray(R.array.dnsname_array))); 
	    dns_secondaryList.addAll(Arrays.asList(getResources().getStringArray(R.array.dns_secondary_array)));//load from resources
	    dns_primaryList.addAll(Arrays.asList(getResources().getStringArray(R.array.dns_primary_array)));
	    
        spinner=(Spinner) findViewById(R.id.spinner);
        // The adapter wraps dns_nameList itself, so list changes followed by notifyDataSetChanged
        // show up in the spinner.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,dns_nameList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view,
        			int pos, long id) {

        		if(oncreating)
        			oncreating=false;
        		else
        		{
        			// pos indexes the name list, which is aligned with the address lists, so it
        			// selects the matching primary and secondary.
        			String dns1=dns_primaryList.get(pos);
        			String dns2=dns_secondaryList.get(pos);
        			edDNS1.setText(dns1);
        			edDNS2.setText(dns2);
        		}
        	}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });

        btnremove =(Button) findViewById(R.id.btnremove);
        btnremove.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	int pos=spinner.getSelectedItemPosition();
            	if(pos>=0){
            		// Positions below customDNSCount are database profiles; presets get an info
            		// dialog instead.
            		if(pos>=0 && pos< customDNSCount )
            		{
            			// For DELETE the dialog passes the selected name and two empty address
            			// strings; the stored id from dns_idList is what identifies the row.
            			confirmDNSDlg("",  DNSAction.DELETE,new IDNSFunction(){
            				@Override
            				public void execute(String dnsname, String dns1, String dns2) {
                            	// Position is read again at confirm time, when the dialog's OK is
                            	// pressed.
                            	int pos=spinner.getSelectedItemPosition();
                            	if(pos>=0){

                            		DNSItem item=new DNSItem(dnsname,dns1,dns2,"");
                            		item.setId(dns_idList.get(pos));
                            		String msg;
                            		if(Globals.db.deleteDNS(item))
                            		{
    	                        		// All four lists lose the same index so they stay aligned,
    	                        		// and the count shrinks to keep the custom block's
    	                        		// boundary.
    	                        		dns_nameList.remove(pos);
    	                        		dns_primaryList.remove(pos);
    	                        		dns_secondaryList.remove(pos);
    	                        		dns_idList.remove(pos);
    	                        		customDNSCount--;
    	                        		adapter.notifyDataSetChanged();
                            			msg="Delete DNS profile successfully";
                            		}
                            		else
                            			msg="Unable to delete the DNS profile";
	                        		Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                            	}
            				}
            			});
            		}
            		else
            		{
                		AlertDialog.Builder dlg = promptDlg("You can remove your custom DNS only!");
                		dlg.show();
            		}
            	}
            }
        });

        btnadd =(Button) findViewById(R.id.btnadd);
        btnadd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	confirmDNSDlg("DNS name", DNSAction.ADD,new IDNSFunction(){
    				@Override
    				public void execute(String dnsname, String dns1, String dns2) {
    					// With pos -1, any existing entry, custom or preset, with the same name
    					// blocks the insert.
    					if(!DNSExist(-1,dnsname)){
                    		DNSItem item=new DNSItem(dnsname,dns1,dns2,"");

                    		// A negative id means the insert failed, and the lists are left
                    		// unchanged.
                    		long id=Globals.db.addDNS(item);
                    		String msg;
                    		if(id>=0)
                    		{
            	        		// The new profile goes to index 0 in all four lists, keeping the
            	        		// custom block at the front, and the spinner then selects it.
            	        		dns_nameList.add(0,dnsname);
            	        		dns_primaryList.add(0,dns1);
            	        		dns_secondaryList.add(0,dns2);
            	        		dns_idList.add(0,id);
            	        		adapter.notifyDataSetChanged();
            	        		spinner.setSelection(0);
            	        		customDNSCount++;
                    			msg="Insert DNS profile successfully";
                    		}
                    		else
                    			msg="Unable to insert the new DNS profile";
	                    		
	                    	Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
    					}
    					else
    						DNSExistedInfo();
    				}
    			});
            }
        });

        btnupdate =(Button) findViewById(R.id.btnedit);
        btnupdate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Final so the dialog callback, which runs later, uses the position chosen when
            	// the button was pressed.
            	final int pos=spinner.getSelectedItemPosition();
            	if(pos>=0){
            		if(pos>=0 && pos< customDNSCount )
            		{
            			confirmDNSDlg("DNS name", DNSAction.EDIT,new IDNSFunction(){
            				@Override
            				public void execute(String dnsname, String dns1, String dns2) {
            					// Passing pos lets the entry keep its own name: editing entry 2
            					// named "A" and keeping "A" finds index 2, which equals pos, so it
            					// is not a clash.
            					if(!DNSExist(pos,dnsname)){
                                    String msg;
                            		DNSItem item=new DNSItem(dnsname,dns1,dns2,"");
                            		item.setId(dns_idList.get(pos));
                            		// A negative result means failure. The id list needs no change
                            		// because the row keeps its id.
                            		if(Globals.db.updateDNS(item)>=0)
                            		{
    	                        		dns_nameList.set(pos, dnsname);
    	                        		dns_primaryList.set(pos,dns1);
    	                        		dns_secondaryList.set(pos,dns2);
    	                        		adapter.notifyDataSetChanged();
                            			msg="Update DNS profile successfully";
                            		}
                            		else
                            			msg="Unable to update the DNS profile";
	                        		Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
            					}
            					else 
            						DNSExistedInfo();            						
            				}
            			});
            		}
            		else
            		{
                		AlertDialog.Builder dlg = promptDlg("You can change your custom DNS only");
                		dlg.show();
            		}
            	}
            }
        });

        
        btnTrafficStats=(Button) findViewById(R.id.btntrafficstats);
        
        btnTrafficStats.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// running is set by startDownload and cleared by stopDownload, so the same button
            	// starts and stops the test.
            	if(running) stopDownload();
            	else startDownload();
            }
        });
       
        edIp=(EditText) findViewById(R.id.txtIPAddr);
        edGateway=(EditText) findViewById(R.id.txtGateway);
        edDNS1=(EditText) findViewById(R.id.txtDNS1);
        edDNS2=(EditText) findViewById(R.id.txtDNS2);
        // Refresh needs the edit fields, wifiManager and spinner set up before it runs, because it
        // fills the fields and may change the selection.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        Refresh();
		
		
		
        btnapply =(Button) findViewById(R.id.btnapply);
        btnapply.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	updateWifiConf();
            }
        });

        chkdhcp=(CheckBox) findViewById(R.id.chkdhcp);
        
		// The header's left image opens the options menu.
		ImageView v=(ImageView)findViewById(R.id.header_left_btn);
		v.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				openOptionsMenu();
		    }
		});
    }
	/**
	 * Called with false while a Wi-Fi change is pending; re-enabled by Globals.handler, by the No
	 * answers of the Wi-Fi dialogs, or after a failed apply.
	 */
	protected void EnableButtons(boolean b) {
		btnapply.setEnabled(b);
	    btnTrafficStats.setEnabled(b);
	    chkdhcp.setEnabled(b);
	}

	/**
	 * Picks the dialog layout and message in confirmDNSDlg.
	 */
	enum DNSAction { ADD, DELETE, EDIT }
	/**
	 * Receives the name and two DNS strings from the dialog when OK is pressed.
	 */
	interface IDNSFunction{
		void execute(String dnsname,String dns1,String dns2);
	}
	/**
	 * Does nothing if the spinner has no selection. The name field starts with the selected name
	 * and is capped at 19 characters. ADD and EDIT show the name plus two address fields prefilled
	 * from the main DNS fields; DELETE shows only a confirmation message. OK passes the three
	 * field texts to idns, and Cancel just closes.
	 */
	private void confirmDNSDlg(String title,DNSAction action, final IDNSFunction idns)
	{
		int pos=spinner.getSelectedItemPosition();
		if(pos>=0){            	
			final EditText ednsname = new EditText(this);
			InputFilter[] FilterArray = new InputFilter[1]; 
		    FilterArray[0] = new InputFilter.LengthFilter(19); 
		    ednsname.setFilters(FilterArray); 

			ednsname.setText(dns_nameList.get(pos));
			String dns1=edDNS1.getText().toString();
			String dns2=edDNS2.getText().toString();
			String message=null;
            final EditText edns1 = new EditText(this);
            final EditText edns2 = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			switch(action)
			{
			case ADD:
			case EDIT:
				edns1.setText(dns1);
				edns2.setText(dns2);
        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 
                        LinearLayout.LayoutParams.FILL_PARENT);
        		params.setMargins(15, 5, 15, 5);
        		edns1.setLayoutParams(params);
        		edns2.setLayoutParams(params);
        		ednsname.setLayoutParams(params);
        		LinearLayout lay=new LinearLayout(this);
            	lay.setOrientation(LinearLayout.VERTICAL);
            	lay.addView(ednsname);
            	lay.addView(edns1);
            	lay.addView(edns2);
            	builder.setView(lay);
            	if(action==DNSAction.ADD) message="Insert New DNS Profile";
            	else message="Update DNS Profile";
            	break;
			case DELETE:
				message="Do you want to remove dns?\n DNS1="+dns1+"\n DNS2="+dns2;
				break;
			}
			builder.setMessage(message);
			builder
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	idns.execute(ednsname.getText().toString(), edns1.getText().toString(), edns2.getText().toString());
			    }
			}).setNegativeButton("Cancel", null).show();
		}
	}
	
	/**
	 * A builder with an alert icon, the app name and an OK button that only closes; callers
	 * replace the positive button and add a negative one where they need answers.
	 */
	private AlertDialog.Builder promptDlg(String msg) {
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.app_name)
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});
	}
	/**
	 * Buttons are disabled first and re-enabled on every path that ends without a pending dialog.
	 * A null network list is taken as Wi-Fi off. Otherwise the saved configuration whose network
	 * id matches the current connection is changed to DHCP or static and saved.
	 */
	protected void updateWifiConf() {
	    try{
    	// If the wifi is turn off, turn it on

	     
	    boolean result=true;
	    EnableButtons(false);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if(configuredNetworks==null)
        	asktoTurnOnWifi();
        else
        {
            WifiConfiguration wifiConf = null;
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            for(WifiConfiguration conf : configuredNetworks)
            {
            	if(conf.networkId == connectionInfo.getNetworkId())
                {
            		wifiConf=conf;
                    break;
                }
            }
            
            if(chkdhcp.isChecked())
            {            	
                // On the DHCP path result stays true, so the configuration is written and a
                // restart is offered. Unchecking makes the next apply static again.
                util.setIpAssignment("DHCP", wifiConf);
                chkdhcp.setChecked(false);
            }
            else
            {
            	String s_dns1=edDNS1.getText().toString();
            	String s_dns2=edDNS2.getText().toString();
            	String s_gateway=edGateway.getText().toString();
            	String s_ipAddress = edIp.getText().toString();
                // Each field is passed to InetAddress.getByName. Input it cannot resolve throws
                // and lands in the catch below, which re-enables the buttons. An empty field, which
                // getByName would take as the loopback address, throws the same way.
                if(s_dns1.isEmpty() || s_dns2.isEmpty() || s_ipAddress.isEmpty() || s_gateway.isEmpty())
                	throw new UnknownHostException();
                InetAddress d1 = InetAddress.getByName(s_dns1);
                InetAddress d2 = InetAddress.getByName(s_dns2);
                InetAddress ipaddr = InetAddress.getByName(s_ipAddress);
                InetAddress gateway = InetAddress.getByName(s_gateway);
                // Before API 21 the fields are set one by one through util; from API 21 a single
                // call is used, and only that call can return false.
                boolean oldversion= (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP);
                if(oldversion)
                {
	                util.setIpAssignment("STATIC", wifiConf);
	                // netmask is the prefix length from the last Refresh, 24 if that reported 0.
	                util.setIpAddress(ipaddr, netmask, wifiConf);
	                util.setGateway(gateway, wifiConf);
	                util.setDNS(d1, d2, wifiConf);
                }
                else
                {
                    InetAddress[] dns = new InetAddress[2];
                    dns[0]=d1;
                    dns[1]=d2;

                	result=util.setStaticIpConfiguration(wifiManager,wifiConf,ipaddr, netmask, gateway,dns);
                }
            }
            if(result){
                // updateNetwork stores the change in memory and saveConfiguration persists it; the
                // new settings reach the link only after a reconnect, which the next dialog
                // offers.
                wifiManager.updateNetwork(wifiConf);
                wifiManager.saveConfiguration();
            	asktoRestartWifi();
            }
            else
            {
            	EnableButtons(true);
            	asktoUseRootDNS();
            }
        }
	    }
	    catch(Exception e)
	    {
	    	EnableButtons(true);
	    	Toast.makeText(getApplicationContext(),"Error occurred while updating the Wi-Fi settings!",Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * On Yes the buttons stay disabled and updatereq is set, so the apply is repeated once
	 * Globals.handler gets message 1; on No they are re-enabled.
	 */
	private void asktoTurnOnWifi() {
		
		AlertDialog.Builder dlg = promptDlg("Turn-on Wi-Fi to apply the new settings?");
		dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updatereq=true;
		        wifiManager.setWifiEnabled(true);
                Toast.makeText(getApplicationContext(),"Turning on the Wi-Fi network. Please wait!",Toast.LENGTH_LONG).show();
			}})
			.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EnableButtons(true);
				}})
				.show();
		
	}
	/**
	 * Yes drops and re-establishes the connection so the saved configuration takes effect; No
	 * re-enables the buttons, while Yes leaves them disabled here.
	 */
	private void asktoRestartWifi() {
		AlertDialog.Builder dlg = promptDlg("Wi-Fi settings are successfully updated. Do you want to restart Wi-Fi connection to apply the new settings?");
		dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                wifiManager.disconnect();
                wifiManager.reconnect();
                Toast.makeText(getApplicationContext(),"Restarting Wi-Fi connection to apply the new settings...",Toast.LENGTH_LONG).show();
			}})
			.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EnableButtons(true);
				}})
				.show();
	}
	/**
	 * Shown when setStaticIpConfiguration returns false; Yes opens the store page of a separate
	 * package.
	 */
	private void asktoUseRootDNS() {
		AlertDialog.Builder dlg = promptDlg("Wi-Fi settings doesn't work on Android "+android.os.Build.VERSION.RELEASE+". Do you want to use another app that supporting all Android version?");
		dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotomarket("htmt.rootdnssettings");
			}})
			.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}})
				.show();
	}
	/**
	 * A nonzero result from CheckConnectionStatus fills the fields from DhcpInfo; result 2 also
	 * shows the Wi-Fi-only toast but still reads. Addresses are converted with intToIp. The header
	 * shows the SSID, and the spinner selects a profile whose primary and secondary both match.
	 */
	private void Refresh() {
		int ConnType=util.CheckConnectionStatus(this);
		if(ConnType!=0)
		{
			if(ConnType==2)
			{
				Toast.makeText(getApplicationContext(),"This app only supports Wi-Fi network!",Toast.LENGTH_LONG).show();
			}
	        DhcpInfo d = wifiManager.getDhcpInfo();
	        String s_dns1 = util.intToIp(d.dns1);
	        String s_dns2 = util.intToIp(d.dns2);
	        String s_gateway = util.intToIp(d.gateway);
	        String s_ipAddress = util.intToIp(d.ipAddress);
	        netmask = util.netmasktoCIDR(d.netmask);
	        // A prefix of 0 is replaced by 24 so later static updates always get a usable prefix.
	        if(netmask==0) netmask=24;
        	edIp.setText(s_ipAddress);
        	edGateway.setText(s_gateway);
        	edDNS1.setText(s_dns1);
        	edDNS2.setText(s_dns2);
        	
		    headerText = (TextView) findViewById(R.id.header_text);
		    WifiInfo wfi = wifiManager.getConnectionInfo();
		    s_ssid = wfi.getSSID();
		    headerText.setText("Wifi Settings - " + s_ssid);
		    
		    int position=DNSExist(s_dns1,s_dns2);
		    if(position>=0) spinner.setSelection(position);

		}
	}

	
	/**
	 * Prefix length written by Refresh and read by updateWifiConf.
	 */
	int netmask;
	String s_ssid = "";
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing the flag first keeps stopDownload from showing the speed toast while the
			// activity closes.
			speedTestSuccess=false;
			stopDownload();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the shared ad objects and the database held in Globals so they do not outlive
		// this activity.
		if(Globals.adView!=null) Globals.adView.destroy();
		if(Globals.db!=null) Globals.db.close();
		Globals.stub=null;
	    Globals.adRequest=null;
	    Globals.viewStub=null;
	    Globals.adRequest=null;
		super.onDestroy();
	}
	@Override
    public void onPause() {
    	// Pauses the shared ad view while the activity is in the background.
    	if(Globals.adView!=null) Globals.adView.pause();
    	super.onPause();
    }

	// Traffic Stats handler
	private Handler mHandler = new Handler();
	/**
	 * Baseline total received bytes and start time in ms, both taken in startDownload; each sample
	 * in mRunnable is measured from them.
	 */
	private long mStartRX = 0;
	long BeforeTime;
        
	/**
	 * Tried in order by DownloadImage until one downloads completely.
	 */
	private String[] mURLs = {
	"https://raw.githubusercontent.com/exampleuser/wifitest/master/m100_hubble_4060.jpg",
	"https://elearning.school.example/moodle/local/11m100_hubble_4060.jpg",
	"http://files.example/m100_hubble_4060.jpg"};
	
	/**
	 * A negative pos means the current spinner position. Returns true only when a position exists
	 * and either DNS field differs from that profile; with no selection it returns false.
	 */
	boolean currentDNSisChanged(int pos)
	{
		boolean different=false;
		if(pos<0) pos=spinner.getSelectedItemPosition();
		if(pos>=0)
		{
			String dns1=dns_primaryList.get(pos);
			String dns2=dns_secondaryList.get(pos);
			String d1=edDNS1.getText().toString();
			String d2=edDNS2.getText().toString();
			boolean same=d1.equals(dns1)==true && d2.equals(dns2);
			different=!same;
		}
		return different;
	}
	
	/**
	 * With pos below 0, true if the name appears anywhere. With pos 0 or more, true only if its
	 * first occurrence is at another index.
	 */
	private boolean DNSExist(int pos, String dnsname) {
		boolean existed = false;
		int p=dns_nameList.indexOf(dnsname);
		existed=p>=0;
		if(pos>=0)
		{
			if(existed && p!=pos) 
				existed=true;
			else
				existed=false;
		}
		return existed;
	}
	/**
	 * Checks only the first entry with the given primary: if index 3 has that primary but another
	 * secondary, -1 is returned even when a later entry matches both.
	 */
	private int DNSExist(String dns1, String dns2) {
		boolean existed = false;
		int i1=dns_primaryList.indexOf(dns1);
		existed=(i1>=0 && dns_secondaryList.get(i1).equals(dns2));
		return existed?i1:-1;
	}
	private void DNSExistedInfo() {
		AlertDialog.Builder dlg = promptDlg("The DNS profile is already existed in the system. Please change the DNS info then click on this button again.");
		dlg.show();
	}
	
	/**
	 * Reposts itself every second until stopDownload removes it. The rate covers the whole time
	 * since the start and counts all device traffic. Both divisions are on longs, so whole seconds
	 * and whole KiB: 5000 ms and 2,560,000 bytes give 5 s and 2500, shown as 500.00. With no new
	 * bytes the header is left as it is.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {

	        long TotalRxAfterTest   = TrafficStats.getTotalRxBytes();

			long AfterTime = System.currentTimeMillis();
			double TimeDifference = (AfterTime - BeforeTime)/1000;
			double rxDiff = (TotalRxAfterTest - mStartRX)/1024;
			if(rxDiff!=0)
			{
                double rxBPS = (rxDiff/TimeDifference);  // received KB per second.
				headerText.setText("Download speed: " + String.format("%.2f", rxBPS) + " Kb/s");
			}
   	    	mHandler.postDelayed(mRunnable, 1000);
		}
	};
	 /**
	  * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. When
	  * cancelled, AsyncTask calls onCancelled instead of onPostExecute.
	  */
	 private class DownloadImage extends AsyncTask<String, Void, Void> {

		 @Override
		 protected void onPreExecute() {
			 speedTestSuccess=true;
		 }

		 @Override
		 protected Void doInBackground(String... url) {
		     // Tries each URL until one downloads completely. speedTestSuccess is set before each
		     // URL and cleared by any failure, so true after a call means that URL finished.
		     for (String imageURL : url) {
		    	 speedTestSuccess=true;
		    	 downloadfile(imageURL);
		    	 if(speedTestSuccess) break;
		     }
		     return null;
		 }
		 private void downloadfile(String imageURL)
		 {
		     try { URL url= new URL(imageURL);
		            InputStream input = url.openStream();
		            try {
		            	// Reads in 1024-byte chunks until the end of the stream.
		            	byte[] buffer = new byte[1024];
		            	while (input.read(buffer) != -1) {   
		            		// data is discarded; only the traffic is measured
		            	}
		            } catch (IOException e) {
		            	speedTestSuccess=false;
		            } finally {
		                input.close();
		            }
		    } catch (IOException e) {
            	speedTestSuccess=false;
		    }
		}
		
		 @Override
		 protected void onPostExecute(Void v) {
			 // A failure on the last URL shows the error toast; stopDownload then resets the UI
			 // either way.
			 if(!speedTestSuccess)
				 Toast.makeText(getApplicationContext(),"Can't connect to your network!",Toast.LENGTH_SHORT).show();
			 stopDownload();
		 }
		     
	}
	/**
	 * True between startDownload and stopDownload; decides what the traffic button does.
	 */
	boolean running=false;
	/**
	 * Current download task, cancelled by stopDownload.
	 */
	AsyncTask<String, Void, Void> dl=null;
	/**
	 * Set at the start of each URL attempt and cleared by any download error.
	 */
	boolean speedTestSuccess=true;
    /**
     * The toast reads the header before it is reset to the SSID, so it shows the last measured
     * speed. Any exception is caught and ignored, including when this runs with no test active, as
     * the back key does.
     */
    void stopDownload() {
    	try
    	{
			if(dl!=null) dl.cancel(true);
    		mHandler.removeCallbacks(mRunnable);
			running=false;
	    	btnTrafficStats.setText(getResources().getString(R.string.trafficstats));
	    	if(speedTestSuccess)
	    		Toast.makeText(getApplicationContext(),headerText.getText(),Toast.LENGTH_SHORT).show();
    		btnapply.setEnabled(true);
		    headerText.setText("Wifi Settings - " + s_ssid);
    	}
    	catch(Exception e)
    	{}
	}
    void startDownload() {
		// The baseline is taken before the download starts so the counter difference covers it. If
		// the counter is unsupported only a dialog is shown and no state changes; otherwise all
		// URLs are passed to the task, the first sample comes after one second, and the apply
		// button stays disabled until stopDownload.
		mStartRX = TrafficStats.getTotalRxBytes();
		BeforeTime = System.currentTimeMillis();
		if (mStartRX == TrafficStats.UNSUPPORTED) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Wifi Settings");
		alert.setMessage("Your device does not support traffic stat monitoring.");
		alert.show();
		} else {
		    dl=new DownloadImage().execute(mURLs);
	    	mHandler.postDelayed(mRunnable, 1000);
			running=true;
	    	btnTrafficStats.setText(getResources().getString(R.string.stop));
    		btnapply.setEnabled(false);

		}
		}
		
	
}
