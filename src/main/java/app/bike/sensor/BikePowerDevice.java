/*
 * Gathers readings from several Bluetooth fitness services into one set of bike, run, heart-rate
 * and power values, and reports them through BikePowerCallbacks. The bind methods attach a sensor
 * controller, up to two power sessions and a trainer. ConnectionStateListener callbacks keep
 * connectionMask (one bit per channel index 0 to 4) and the connected flag in step as services
 * come and go, and they subscribe listeners and enable power and battery reporting on connection.
 * SensorDataListener filters power data by address and crank activity before passing it to
 * onDataChanged, which derives cadence, speed, distance and energy. sessionActive switches power
 * between the controller's default service and the two-session path, which getPower combines by
 * freshness and feature bits. All state lives in public fields shared with the inner listeners,
 * and notifications are sent while holding the device's lock.
 */
package app.bike.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import app.ble.profile.BleService;
import app.ble.profile.CscService;
import app.ble.profile.CyclingPowerService;
import app.ble.profile.FitnessMachineDevice;
import app.ble.profile.MonitorClient;
import app.ble.profile.ResultListener;
import app.ble.profile.RunningSpeedDevice;
import app.device.DeviceController;
import app.device.calibration.DeviceSession;
import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;
import app.trainer.ble.TrainerConnector;
import com.galmetix.app.gearconfig.R;

import java.util.Set;

/**
 * This device encapsulates the sub connections to various
 * fitness services as well as receiving data and notifying
 * users. 
 */

public class BikePowerDevice
    implements DataListener
{



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Fields
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public BikePowerCallbacks listener = null;
    
    
    /** Device 1 */
    public BleService sensorOne = null;

    
    /** Device 2 */
    public RunningSpeedDevice sensorTwo = null;

    
    /** Device 3 */ 
    public CscService sensorThree = null;

    
    /** Active service */
    public CyclingPowerService activeSensor = null;

    
    /** Default service */
    public CyclingPowerService defaultSensor = null;

    
    /** Second service */    
    public CyclingPowerService secondarySensor = null;


    /** Trainer device */
    public FitnessMachineDevice primaryDevice = null;
    
    
    /** Used to listen for battery updates */
    public DataListener sensorOneListener = null;

    
    /** Sensor battery listener */
    public DataListener activeListener = null;

    
    /** Sensor battery listener */
    public DataListener secondaryListener = null;

    
    /** Sensor data listener */
    public SensorDataListener activePowerListener = null;

    
    /** Sensor data listener */
    public SensorDataListener secondaryPowerListener = null;

    /**
     * Set to -1 whenever a new power listener is attached to the active or secondary sensor.
     */
    public int primaryPowerSequence = -1;
    public int secondaryPowerSequence = -1;

    
    /**
     * One listener per channel index, and each entry's index is also the bit it sets and clears in
     * connectionMask. Entries 1, 2 and 3 are handed to sensorTwo, sensorThree and the default
     * power service inside onValues. The constructor fills the array after all bind calls.
     */
    public ConnectionStateListener[] statusListeners = { null, null, null, null, null };
    
    
    /** Connection flags */
    public int connectionMask = 0; 
    
    
    /** Flag that determines if we are using the trainer sensors present */
    public boolean sessionActive = false;
    
    
    /** Are we connected */
    public boolean connected = false;
    
    
    /** Are we tracking */
    public boolean tracking = false;

    
    /** Current heart rate */
    public int heartRate = 0;
    
    
    /** Last running cadence */
    public int runningCadence = 0;
    
    
    /** Last running distance */
    public double lastRunDistance = -1.0;

    
    /** Bike cadence */
    public int bikeCadence = 0;
    
    
    /** Last crank revolutions read */
    public int lastCrankRevs = 0;
    
    
    /** Last crank revolution time */
    public double lastCrankTime = 0;
    
    
    /** Active address */
    public String activeAddress = null;
    
    
    /** Last time we saw an active service  */
    public long lastActiveTime = 0;
    
    
    /** Last seen wheel revolutions */
    public long lastWheelRevs = 0;
    
    
    /** Last wheel revs time */
    public double lastWheelTime = 0;
    
    
    /** Wheel speed */
    public double wheelSpeed = 0.0;

    
    /** Power status */
    public int powerWatts = 0;
    
    
    /** Power received */
    public long powerTimestamp = 0;
    
    
    /** Active crank sensor location */
    public int crankLocation = -1;
    
    
    /** Active fitness feature */
    public int powerFeature = 0;
    
    
    /** Second Power status */
    public int secondaryPowerWatts = 0;
    
    
    /** Second Power received */
    public long secondaryPowerTimestamp = 0;

    
    /** Second crank sensor location */
    public int secondaryCrankLocation = -1;
    
    
    /** Second fitness feature */
    public int secondaryPowerFeature = 0;

    
    /** Total energy */
    public double totalEnergy = 0.0; 
    
    
    /** The running speed */
    public double runningSpeed = 0.0;
    
    
    /** Total running distance */
    public double totalRunDistance = 0.0;
    
    
    /** Indoor power */
    public int indoorPower = 0;

    
    /** Indoor cadence */
    public double indoorCadence = 0;
    
    
    /** Last indoor distance */
    public double lastIndoorDistance = -1.0;
        

    /** Total indoor distance */
    public double totalIndoorDistance = 0.0;

    
    /** Age of user */
    public int userAge = 30;

    
    /** Weight of user */
    public double userWeight = 68.0;

    
    /** Is male */
    public boolean isMale = false;

    
    /** Wheel circumference mm */
    public int wheelCircumference = 2070;


    /** Last time updated */
    public long lastEnergyTime = 0;

    
    /**
     * Records which combination getPower last chose: -1 means no fresh power, 0 means both sides
     * summed, 1 the active side doubled and 2 the secondary side doubled. lastSensorMode holds the
     * value already handled, so each change is noticed once.
     */
    public int sensorMode = -1;
    public int lastSensorMode = -1;
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Public
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    
    /**
     * Public constructor with all possible sensors
     * @param cs
     * @param dc
     * @param ds
     * @param ds2
     * @param tc
     */
    public BikePowerDevice( MonitorClient cs, DeviceController dc, DeviceSession ds, DeviceSession ds2, TrainerConnector tc )
    {
        
        /* Bind trainer first */
        bindBikeSensor( tc );        

        /* Bind device to power sensor */
        bindPowerSensor( cs, dc );
        
        /* Bind devices */
        bindPrimarySensor( ds );
        // Like the other bind calls, this one leaves the device unchanged when its session or
        // connection is null, so any of the sensors can be left out of the constructor.
        bindSecondarySensor( ds2 );
        
        /* Create connection state listeners */
        statusListeners[0] = new ConnectionStateListener( 0 );
        // These listeners only reach services later, inside onValues, when channel 0 first reports
        // a connection, so the bind calls above do not need them to exist yet.
        statusListeners[1] = new ConnectionStateListener( 1 );
        statusListeners[2] = new ConnectionStateListener( 2 );
        statusListeners[3] = new ConnectionStateListener( 3 );
        statusListeners[4] = new ConnectionStateListener( 4 );
        
    };


    /**
     * Binds the trainer device
     * @param tc
     */
    public void bindBikeSensor( TrainerConnector tc )
    {
        /* Validate */
        if ( tc == null || tc.connection == null || tc.serviceTwo == null )
            return;

        /* Clear out old */
        if ( sessionActive == false && activeSensor == defaultSensor )
        {
            // When the controller's default service is the current power source, its listeners are
            // detached and the reference is dropped before resetActiveSensor. The release there
            // then finds activeSensor null and leaves the default service connected for a later
            // return to it. Bit 3 is cleared and connected is derived from bits 0 to 2 only; for
            // example, mask 0x0B becomes 0x03 and connected stays true.
            detachActiveListeners();

            /* Remove default */
            activeSensor = null;

            /* Set mask */
            connectionMask &= ~(1 << 3);
            connected = ( connectionMask & 0x7 ) > 0;
        }

        /* Unbind monitor */
        resetActiveSensor();

        /* Clear out listeners */
        releasePrimaryDevice();
        // releasePrimaryDevice removes this device from the previous trainer's result list,
        // disconnects it and clears bit 4 before the new trainer is stored.
        primaryDevice = null;

        /* Set session */
        sessionActive = true;
        // With sessionActive true and no active power service, getPower falls back to indoorPower
        // while the trainer is connected and neither power timestamp has been set.
        activeSensor = null;

        /* Bind trainer */
        primaryDevice = tc.serviceTwo;

        /* Create listener */
        if ( sensorOneListener == null )
        {
            // Only built while sensorOneListener is still null. The constructor calls this method
            // before bindPowerSensor, so a valid trainer produces this listener and
            // bindPowerSensor keeps it. resubscribeSensors attaches whatever listener this field
            // holds to sensorOne.
            sensorOneListener = new DataListener()
            {
                // Starts at 255, and the level computed below always lies between 0 and 128, so
                // the first valid reading is always passed on.
                public int lastLevel = 255;

                /**
                 * @see app.motion.protocol.DataListener#onDataChanged(app.motion.protocol.DataSource)
                 */
                @Override
                public void onDataChanged( DataSource ds )
                {
                    /* Do not proceed if we are not subscribed to this service */
                    if ( ds.getKeys().contains( "staclvlbat" ) == false )
                        return;

                    // A missing or too short byte array makes the read throw. Both handlers reset
                    // lastLevel to 255, so the next good reading is reported even when it equals
                    // the last one. An empty array is skipped without a report.
                    try
                    {
                        if ( ds.getBytes( "staclvlbat" ).length > 0 )
                        {
                            /* Read battery */
                            int bat = ( ds.getBytes( "staclvlbat" )[13] & 0xff ) - 127;

                            // Raw bytes below 127 make the offset negative, and those readings are
                            // reported as 0.
                            if ( bat < 0 )
                                bat = 0;

                            /* Set battery */
                            if ( listener != null && bat != lastLevel && primaryDevice != null && primaryDevice.address != null )
                            {
                                /* Update last */
                                lastLevel = bat;

                                /* Battery changed */
                                listener.onBatteryLevel( primaryDevice.address, bat );

                            }
                        }
                    }
                    catch ( ArrayIndexOutOfBoundsException ex )
                    {
                        lastLevel = 255;
                    }
                    catch ( NullPointerException ex )
                    {
                        lastLevel = 255;
                    }
                }

            };
        }
    }
    
        
    /**
     * Binds the sensors of the device controller
     * 
     * @param cs
     * @param dc
     */
    public void bindPowerSensor( MonitorClient cs, DeviceController dc )
    {
        /* Validate */
        if ( dc == null || dc.serialConnection == null || dc.serialConnection.address == null )
            return;
        
        /* Clear out listeners */
        releaseSensorOne();
        // Each release removes this device from the old service, disconnects it and clears its
        // mask bits, so old services stop feeding updates before the new ones are stored.
        // releaseSensorOne clears bits 0 to 2, and bit 3 as well when no session is active.
        sensorOne = null;
        releaseSensorTwo();
        sensorTwo = null;
        releaseSensorThree();
        sensorThree = null;
        
        /* Store sensors */
        sensorOne = dc.serialConnection;
        // The running-speed and speed/cadence services share the controller's address with
        // sensorOne. They are only subscribed once channel 0 reports a connection.
        sensorTwo = new RunningSpeedDevice( cs, dc.serialConnection.address );
        sensorThree = new CscService( cs, dc.serialConnection.address );

        /* Create listener */
        if ( sensorOneListener == null )
        {
            // Reached only when no trainer listener was made first, and reports the level against
            // sensorOne's address.
            sensorOneListener = new DataListener()
            {
                // 255 until the first report. A reading of exactly 255 matches this start value
                // and is not reported until a different level arrives.
                public int lastLevel = 255;
                
                /**
                 * 
                 * @see app.motion.protocol.DataListener#onDataChanged(app.motion.protocol.DataSource)
                 */
                @Override
                public void onDataChanged( DataSource ds )
                {
                    if ( ds.getKeys().contains( "lvlbat" ) )
                    {
                        /* Read battery */
                        int bat = ds.getInt( "lvlbat" ) & 0xff;
                        
                        if ( bat < 0 )
                            bat = 0;

                        /* Set battery */
                        if ( listener != null && bat != lastLevel && sensorOne != null && sensorOne.address != null )
                        {
                            /* Update last */
                            lastLevel = bat;
                            
                            /* Battery changed */
                            listener.onBatteryLevel( sensorOne.address, bat );
                            
                        }
                    }
                }
                
            };
        }

        /* Create the power monitor */
        if ( defaultSensor != null && activeSensor == defaultSensor )
            releaseActiveSensor();
        else if ( defaultSensor != null )
            defaultSensor.disconnect();
        // The previous default is torn down first. When it is the current source this goes through
        // releaseActiveSensor, which also detaches its listeners and clears bit 3; otherwise it is
        // a plain disconnect. The new service becomes the source only when no session is active;
        // during a session it is only stored.
        defaultSensor = new CyclingPowerService( cs, dc.serialConnection.address );
        
        /* Bind default */
        if ( sessionActive == false )
            activeSensor = defaultSensor;
        
    }


    /**
     * Called to reset the active device
     * @param dc
     */
    public void bindPrimarySensor( DeviceSession dc )
    {
        /* Check active */
        if ( dc == null || dc.secondaryConnection == null )
        {
            // With no session given, the controller's default service is restored as the source.
            // This happens only outside a session and only once bindPowerSensor has stored a
            // sensorOne.
            if ( sessionActive == false && sensorOne != null )
            {
                activeSensor = defaultSensor;
            }
            
            return;
        }

        /* Clear out old */
        if ( sessionActive == false &&  activeSensor == defaultSensor )
        {
            // Same hand-off as in bindBikeSensor: listeners are removed and activeSensor is
            // cleared first, so resetActiveSensor does not disconnect the default service.
            detachActiveListeners();
        
            /* Remove default if we are no longer monitoring with it */
            activeSensor = null;
                
            /* Set mask */
            connectionMask &= ~(1 << 3); 
            connected = ( connectionMask & 0x7 ) > 0;
        }
        
        /* Unbind monitor */
        resetActiveSensor();
        
        /* Set session */
        sessionActive = true;

        /* Bind device to active sensor */
        activeSensor = dc.secondaryConnection;
        
        /* Create listener */
        if ( activeListener == null )
        {
            // Reports the battery level against the address of whichever service is activeSensor
            // when the update arrives.
            activeListener = new DataListener()
            {
                // The listener is created once and reused for every service later stored as
                // activeSensor, so this value carries over across sensor changes.
                public int lastLevel = 255;
                
                /**
                 * @see app.motion.protocol.DataListener#onDataChanged(app.motion.protocol.DataSource)
                 */
                @Override
                public void onDataChanged( DataSource ds )
                {
                    if ( ds.getKeys().contains( "lvlbat" ) )
                    {
                    
                        int bat = ds.getInt( "lvlbat" ) & 0xff;
                        if ( bat < 0 )
                            bat = 0;

                        if ( listener != null && bat != lastLevel && activeSensor != null && activeSensor.address != null )
                        {
                            /* Update last */
                            lastLevel = bat;
                            
                            /* Battery changed */
                            listener.onBatteryLevel( activeSensor.address, bat );
                            
                        }
                    }
                }
            };

            
        }
        
    }
    
    /**
     * Binds the second sensor
     * @param dc
     */
    public void bindSecondarySensor( DeviceSession dc )
    {

        /* Check active */
        if ( dc == null || dc.secondaryConnection == null )
            return;

        /* Clear out listeners */
        resetSecondarySensor();
        
        /* Set session */
        sessionActive = true;

        /* Bind device to dual active sensors */
        secondarySensor = dc.secondaryConnection;
        
        /* Create listener */
        if ( secondaryListener == null )
        {
            // Reports battery against secondarySensor's current address. resubscribeSensors
            // attaches it once the service is connected.
            secondaryListener = new DataListener()
            {
                public int lastLevel = 255;

                /**
                 * @see app.motion.protocol.DataListener#onDataChanged(app.motion.protocol.DataSource)
                 */
                @Override
                public void onDataChanged( DataSource ds )
                {
                    if ( ds.getKeys().contains( "lvlbat" ) )
                    {
                        int bat = ds.getInt( "lvlbat" ) & 0xff;
                        if ( bat < 0 )
                            bat = 0;
    
                        if ( listener != null && bat != lastLevel && secondarySensor != null && secondarySensor.address != null )
                        {
                            /* Update last */
                            lastLevel = bat;
                            
                            /* Battery changed */
                            listener.onBatteryLevel( secondarySensor.address, bat );
                            
                        }
                    }
                }
                
            };

        }
        
      
    }


    /**
     * Called to reset the active sensor
     */
    public void resetActiveSensor()
    {
        /* Clear out listeners */
        releaseActiveSensor();
        
        /* Release */
        activeSensor = null;
        
        
        /* Check mode */
        if ( sessionActive == true && secondarySensor == null )
            sessionActive = false;

    }

    
    /**
     * Called to reset the second sensor
     */
    public void resetSecondarySensor()
    {

        /* Release */
        releaseSecondarySensor();
        
        /* Release */
        secondarySensor = null;

        /* If we aren't monitoring the default sensor */
        if ( sessionActive == true && ( activeSensor == null || activeSensor == defaultSensor ) )
            sessionActive = false;

    }
    
    
    
    /**
     * Connection state listener for a service index
     */
    public class ConnectionStateListener implements ResultListener
    {
        /** The connection index */
        public int channelIndex = -1;
        
        /**
         * Constructs connection state listener with the associated with the service integer index
         * @param i
         */
        public ConnectionStateListener( int i )
        { channelIndex = i; }
        
        
        
        /**
         * Event
         */
        @Override
        public void onValues( int status, int state )
        {

            // A report counts as a drop when the state is disconnected, or when a connected state
            // arrives with a failed status. Only a real disconnect clears the channel's bit, so a
            // failed connect leaves any bit already set in place.
            String.format( "status = %d, state = %d", status, state );
            
            /* Check for disconnected */
            if ( state == BluetoothProfile.STATE_DISCONNECTED || ( status != BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED ) )
            {
                
                /* Remove bit */
                if ( channelIndex != -1 && state == BluetoothProfile.STATE_DISCONNECTED )
                    connectionMask &= ~( 1 << channelIndex );
                
                // For channels other than 3, connected is recomputed. During a session bits 3 and
                // 4 are ignored (mask & ~0x18); otherwise only bit 4 is ignored (mask & ~0x10).
                // For example, mask 0x18 gives false in a session, while 0x08 outside a session
                // gives true.
                if ( channelIndex != 3 )
                { 
                    /* Check for trainer or not */
                    if ( sessionActive == true )
                        connected = ( connectionMask & ~0x18 ) > 0;
                    else
                        connected = ( connectionMask & ~0x10 ) > 0;
                }
                else
                {
                    // Channel 3 is shared by both power services, so after a drop bit 3 is set
                    // again if either the active or the secondary service is still connected. A
                    // service that is no longer connected gets its crank location set back to -1.
                    // That is the value the connect branch waits for before enabling cycling power
                    // again.
                    if ( activeSensor == null || activeSensor.connected == false )
                    {
                        if ( secondarySensor != null && secondarySensor.connected )
                            connectionMask |= ( 1 << 3 );
                    }
                    else
                        connectionMask |= ( 1 << 3 );
                    
                    /* If connection failed */
                    if ( activeSensor != null && activeSensor.connected == false )
                        crankLocation = -1;

                    /* If connection failed */
                    if ( secondarySensor != null && secondarySensor.connected == false )
                        secondaryCrankLocation = -1;

                }
                
                
                String.format( "\t---- Disconnected (%d,%d,%04x)", -1, channelIndex, connectionMask );

            }
            
            /* Check for connected */
            if ( status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED )
            {
                
                // A listener without a channel index changes nothing on connect. The code below
                // runs only for a channel's first connect report, while repeated reports on
                // channel 3 still retry enabling cycling power.
                if ( channelIndex == -1 )
                    return;
                
                /* If not already set for this device */
                if ( ( connectionMask & ( 1 << channelIndex ) ) == 0 )
                {

                    /* Update mask */
                    connectionMask |= ( 1 << channelIndex ); 
                    
                    /* Perform action when a fitness device is connected */
                    if ( channelIndex == 0 && connected == false )
                    {
                        
                        /* Set to connected */
                        connected = true;
                        
                        /* Subscribe to the RSC for running */
                        if ( sensorTwo != null )
                        {
                            // Removing and then adding leaves one copy of this device in the
                            // result list, so repeated connects do not deliver each update twice.
                            if ( sensorTwo.resultListeners.contains( BikePowerDevice.this ) )
                                sensorTwo.resultListeners.remove( BikePowerDevice.this );
                            if ( sensorTwo.resultListeners.contains( BikePowerDevice.this ) == false )
                                sensorTwo.resultListeners.add( BikePowerDevice.this );
    
                            // Registering statusListeners[1] routes sensorTwo's own connection
                            // changes here as channel 1.
                            sensorTwo.register( statusListeners[1] );
                        }
                        
                        /* Susbcribe to the CSC for bike speed / cadence service */
                        if ( sensorThree != null )
                        {
                            if ( sensorThree.resultListeners.contains( BikePowerDevice.this ) )
                                sensorThree.resultListeners.remove( BikePowerDevice.this );
                            if ( sensorThree.resultListeners.contains( BikePowerDevice.this ) == false )
                                sensorThree.resultListeners.add( BikePowerDevice.this );

                            // Registering statusListeners[2] routes sensorThree's connection
                            // changes here as channel 2.
                            sensorThree.register( statusListeners[2] );
                        }
    
                        /* Subscribe to the CPS for the bike power */
                        if ( sessionActive == false && activeSensor != null && defaultSensor == activeSensor )
                        {
                            /* Reset values */
                            crankLocation = 0;
                            // Outside a session with the default service as source, its power
                            // listener is rebuilt. The old one is removed first, so only one
                            // SensorDataListener receives that service's power data. Setting
                            // crankLocation to 0 stops the channel 3 handler from calling
                            // enableCyclingPower for this service while the value stays 0.
                            powerFeature  = 0;
                            
                            /* Remove and clear out listener */
                            if ( activePowerListener != null )
                            {
                                if ( activeSensor.resultListeners.contains( activePowerListener ) )
                                    activeSensor.resultListeners.remove( activePowerListener );
                                activePowerListener = null;
                            }
                            
                            /* Create listener */
                            activePowerListener = new SensorDataListener( activeSensor.address );
                            if ( activeSensor.resultListeners.contains( activePowerListener ) )
                                activeSensor.resultListeners.remove( activePowerListener );
                            // addListener attaches the power data path. Registering
                            // statusListeners[3] routes this service's connection changes to
                            // channel 3.
                            activeSensor.addListener( activePowerListener );
                            activeSensor.register( statusListeners[3] );
                        }
                        
                        // Battery listeners are re-attached and battery reporting is enabled on
                        // every service that is already connected.
                        resubscribeSensors( BikePowerDevice.this );
                        
                    }
                    else if ( channelIndex == 3 )
                    {
                        
                        /* Enable cycling power if this is the device of interest */
                        if ( activeSensor != null && activeSensor.connected && crankLocation == -1 )
                        {
                            // A crankLocation of -1 means cycling power is not yet enabled for the
                            // service. Setting it to 0 before enabling keeps a second channel 3
                            // report from enabling it again. A later location update, or a drop on
                            // channel 3, changes the value from 0.
                            crankLocation = 0;
                            activeSensor.enableCyclingPower();
                        }
    
                        /* Enable cycling power if this is the device of interest */
                        if ( secondarySensor != null && secondarySensor.connected && secondaryCrankLocation == -1 )
                        {
                            // Same rule for the secondary service, tracked by
                            // secondaryCrankLocation.
                            secondaryCrankLocation = 0;
                            secondarySensor.enableCyclingPower();
                        }
                        
                        resubscribeSensors( BikePowerDevice.this );
    
                    }

                    String.format( "\t++++ Connected (%d,%d,%04x)", -1, channelIndex, connectionMask );
                }
                else if ( channelIndex == 3 )
                {

                    /* Enable cycling power if this is the device of interest */
                    if ( activeSensor != null && activeSensor.connected && crankLocation == -1 )
                    {
                        // The bit is already set when the second power service connects after the
                        // first, because both share bit 3. This branch still enables cycling power
                        // for whichever service has not had it yet.
                        crankLocation = 0;
                        activeSensor.enableCyclingPower();
                    }

                    /* Enable cycling power if this is the device of interest */
                    if ( secondarySensor != null && secondarySensor.connected && secondaryCrankLocation == -1 )
                    {
                        secondaryCrankLocation = 0;
                        secondarySensor.enableCyclingPower();
                    }

                }
            }
        }
    }
    
    
    /**
     * Resubscribes the battery listeners of the connected sensors
     * @param d
     */
    public static void resubscribeSensors( BikePowerDevice d )
    {
        
        /* Subscribe to active device */
        if ( d.activeSensor != null && d.activeSensor.connected )
        {
            // Only connected services are touched; the others are picked up by a later call from
            // onValues. Remove-then-add keeps a single copy of the battery listener, and
            // enableBattery is called even when no listener exists yet.
            if ( d.activeListener != null )
            {
                d.activeSensor.removeListener( d.activeListener );
                d.activeSensor.addListener( d.activeListener );
            }

            d.activeSensor.enableBattery();
        }

        /* Subscribe to second device */
        if ( d.secondarySensor != null && d.secondarySensor.connected )
        {
            // Same sequence for the secondary power service and its battery listener.
            if ( d.secondaryListener != null )
            {
                d.secondarySensor.removeListener( d.secondaryListener );
                d.secondarySensor.addListener( d.secondaryListener );
            }

            d.secondarySensor.enableBattery();
        }

        /* Susbcribe to first device */
        if ( d.sensorOne != null && d.sensorOne.connected )
        {
            // sensorOne gets whichever battery listener was created first, the trainer's or the
            // controller's.
            if ( d.sensorOneListener != null )
            {
                d.sensorOne.removeListener( d.sensorOneListener );
                d.sensorOne.addListener( d.sensorOneListener );
            }

            d.sensorOne.enableBattery();
        }

        
    }
    
    
    /**
     * SensorDataListener
     * 
     */
    public class SensorDataListener implements DataListener
    {
        
        /** Address */
        public String address = null;
        
        /** Last crank revolutions */
        public long lastRevs = -1;
        
        /** Crank revolutions changed on the last update */
        public boolean revsChanged = false;
        
        /**
         * 
         * @param addr
         */
        public SensorDataListener( String addr )
        {
            // Each instance is tied to one service address. That address later decides whether the
            // data counts as the active side or the secondary side.
            address = addr;
        }
        
                
        /* (non-Javadoc)
         * @see app.motion.protocol.DataListener#onDataChanged(app.motion.protocol.DataSource)
         */
        @Override
        public void onDataChanged( DataSource ds )
        {

            // Power, control point replies, crank revolutions, feature bits and sensor location
            // are each handled when their key is present, so one update can feed several blocks.
            Set<String> keys = ds.getKeys();
            
            /* Check for active sensor */
            if ( sessionActive == true && keys.contains( "bike_power" ) )
            {
                // Power is taken only during a session, and only if crank revolutions changed on
                // the previous update. This block runs before the revolution block below, so
                // revsChanged still holds the last update's result. Unchanged revolutions zero the
                // power and its timestamp, which also makes isActiveFresh false.
                if ( activeSensor != null && address.equals( activeSensor.address ) )
                {
                    if ( revsChanged )
                    {
                        powerWatts = ds.getInt( "bike_power" );
                        powerTimestamp = System.currentTimeMillis();
                    }
                    else
                    {
                        powerWatts = 0;
                        powerTimestamp = 0;
                    }

                    int pwr = powerWatts;
                }
                else if ( secondarySensor != null && address.equals( secondarySensor.address ) )
                {
                    
                    // Same rule for the secondary side, writing the secondary fields that getPower
                    // combines.
                    if ( revsChanged )
                    {
                        secondaryPowerWatts = ds.getInt( "bike_power" );
                        secondaryPowerTimestamp = System.currentTimeMillis();
                    }
                    else
                    {
                        secondaryPowerWatts = 0;
                        secondaryPowerTimestamp = 0;
                    }

                    int pwr = secondaryPowerWatts;

                }
                
                /* Notify */
                synchronized ( BikePowerDevice.this )
                {
                    // onPowerUpdated is sent even when the address matches neither service.
                    if ( listener != null )
                        listener.onPowerUpdated( BikePowerDevice.this );
                }
                
            }

            // Control point replies are only turned into a log message. Status 1 adds details for
            // the listed request codes; any other status logs only the raw status and op values.
            if ( keys.contains( "bcpstatus" ) )
            {
                
                int status = ds.getInt( "bcpstatus" );
                int requestOp = ds.getInt( "bcpstatusop" );
                
                StringBuffer sb = new StringBuffer();
                sb.append( String.format( "status = 0x%02x\n", status ) );
                sb.append( String.format( "request op = 0x%02x\n", requestOp ) );
                
                if ( status == 1 )
                {
                    
                    sb.append( "-----\n" );
                    
                    // Codes not listed add nothing after the separator line.
                    switch ( requestOp )
                    {
                    case 2: /* Set Cycling Power Measurement Sensor Location */
                        sb.append( "Location updated" );
                        break;

                    case 3: /* Request supported list of locations */
                        sb.append( "Location list:" );
                        // Each location byte is printed as a signed decimal.
                        byte[] loclist = ds.getBytes( "bcploclist" );
                        for ( byte b : loclist )
                            sb.append( String.format( " %d", b ) );
                        sb.append( "\n" );
                        break;

                    case 4: /* Set Cycling Power Vector Crank Length */
                        sb.append( "Crank length set" );
                        break;
                        
                    case 5: /* Request Cycling Power Vector Crank Length */
                        sb.append( String.format( "crank length %d (0x%04x)", ds.getInt( "bcpcranklen" ), ds.getInt( "bcpcranklen" ) ) );
                        break;
                        
                    case 12: /* Set Cycling Power Measurement Offset */
                        sb.append( String.format( "offset value %d (0x%04x)", ds.getInt( "bcpoffset" ), ds.getInt( "bcpoffset" ) ) );
                        break;
                        
                        
                    }
                    
                }
                
                if ( listener != null )
                    listener.onLogMessage( "Control Point", sb.toString() );
                
            }
            
            
            /* Check cadence revs */
            if ( keys.contains( "bike_crev" ) || keys.contains( "bike_wrev" ) )
            {
                
                /* Read revs */
                int newRev = ds.getInt( keys.contains( "bsc_crev" ) ? "bsc_crev" : "bike_crev" ) ;

                /* Init revs */
                if ( lastRevs == -1 )
                    lastRevs = newRev;

                /* Log */
                String.format( "-----> Cadence REVS %d, %d", lastRevs, newRev );
                
                /* See if the value has changed */
                revsChanged = lastRevs != newRev;
                // The count comes from bsc_crev when present, otherwise from bike_crev. The first
                // reading seeds lastRevs, so it always counts as unchanged.
                lastRevs = newRev;
                    
                /* If updated */
                if ( revsChanged == true )
                {

                    /* If an active sensor */
                    if ( activeSensor != null && address.equals( activeSensor.address ) )
                    {
                        /* If the address has changed we want to reset the crank revolutions */
                        if ( address.equals( activeAddress ) == false )
                        {
                            /* Set active */
                            activeAddress = address;
                            
                            /* Reset values */
                            lastCrankTime = 0;
                            // A different active address resets the crank baseline, so cadence in
                            // onDataChanged is never computed across two sensors' counters. Data
                            // whose address matches the trainer is not forwarded, so its counts
                            // never reach the cadence and speed math.
                            lastCrankRevs = 0;
                        }

                        /* Mark time */
                        lastActiveTime = System.currentTimeMillis();

                        /* Set data unless it comes from the trainer */
                        if ( primaryDevice == null || address.equals( primaryDevice.address ) == false )
                            BikePowerDevice.this.onDataChanged( ds );
                    }
                    /* Secondary */
                    else if ( secondarySensor != null && address.equals( secondarySensor.address ) )
                    {
                        /* 
                         * If the secondary sensor has changed we are going to ignore it if an active sensor is present 
                         * until the active sensor times out.
                         */
                        if ( activeSensor == null || activeAddress == null || address.equals( activeAddress ) )
                        {
                            /* Set active */
                            activeAddress = address;
                            
                            /* Mark time */
                            lastActiveTime = System.currentTimeMillis();

                            /* Set data unless it comes from the trainer */
                            if ( primaryDevice == null || address.equals( primaryDevice.address ) == false )
                                BikePowerDevice.this.onDataChanged( ds );
                        }
                    }
                    
                }
                /* If the active address */
                else if ( address.equals( activeAddress ) || activeAddress == null )
                {
                    /* Reset values */
                    activeAddress = null;
                    // When revolutions are unchanged from the active address, or no address is
                    // held, the active address and crank baseline are cleared. The next sensor
                    // whose count moves then starts fresh.
                    lastCrankTime = 0;
                    lastCrankRevs = 0;
                }
                
                /* If 3 seconds old (no updates, remove active) */
                if ( ( System.currentTimeMillis() - lastActiveTime ) > 3000 && activeAddress != null )
                {
                    // An active address with no change for more than 3000 ms is dropped, so the
                    // secondary side can take over on its next change. For example, a last change
                    // at 10000 ms and a current time of 13500 ms give 3500 and clear it. Until
                    // then, a secondary change is only forwarded when it comes from the active
                    // address itself.
                    activeAddress = null;
                    lastCrankTime = 0;
                    lastCrankRevs = 0;
                }
                
            }
            
            /* Save feature mask */
            if ( keys.contains( "bike_feature" ) )
            {
                String.format( ">>>>>>>>>> Bike Power BIKE_SENSOR_FEATURE 0x%08x", ds.getInt( "bike_feature" ) );
                // Bits 20 and 21 of the feature value are kept as a number from 0 to 3; for
                // example, 0x00300000 gives 3. getPower uses it to choose between one reading and
                // a combined one.
                int fmask = ( ( ds.getInt( "bike_feature" ) >> 20 ) & 0x3 );
                
                if ( activeSensor != null && address.equals( activeSensor.address ) )
                    powerFeature = fmask;
                else if ( secondarySensor != null && address.equals( secondarySensor.address ) )
                    secondaryPowerFeature = fmask;
            }

            
            /* Save location */
            if ( keys.contains( "bike_sloc" ) )
            {
                String.format( ">>>>>>>>>> Bike Power BIKE_SENSOR_LOCATION 0x%08x", ds.getInt( "bike_sloc" ) );
                // The location is stored per side. Any value other than -1 stops onValues from
                // enabling cycling power again for that side.
                if ( activeSensor != null && address.equals( activeSensor.address ) )
                    crankLocation = ds.getInt( "bike_sloc" );
                else if ( secondarySensor != null && address.equals( secondarySensor.address ) )
                    secondaryCrankLocation = ds.getInt( "bike_sloc" );
            }
            
        }
    }
        
        
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Detaching / Reattaching 
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Detaches and disconnects sensorOne.
     */
    public final void releaseSensorOne()
    {
        // The mask bits below are cleared even when there is no sensor, so the flags match an
        // empty channel.
        if ( sensorOne != null )
        {
            detachSensorOne();

            sensorOne.disconnect();
        }

        /* Reset connection state but not for trainer */
        connectionMask &= ~( 1 << 0 );
        connectionMask &= ~( 1 << 1 );
        connectionMask &= ~( 1 << 2 );

        // Bit 3 belongs to the default service only outside a session. During a session it tracks
        // the session power services, so it is left set.
        if ( sessionActive == false )
            connectionMask &= ~( 1 << 3 );

        connected = false;

    }
    
    
  /**
   * Removes this device from the sensorOne listeners.
   */
    public final void detachSensorOne()
    {
        // Unlike releaseSensorOne, this keeps the service connected. Only this device is removed
        // from its result list, and the same mask bits are cleared.
        if ( sensorOne == null )
            return;
        
        if ( sensorOne.resultListeners.contains( BikePowerDevice.this ) )
            sensorOne.resultListeners.remove( BikePowerDevice.this );
        
        /* Reset connection state but not for trainer */
        connectionMask &= ~( 1 << 0 );
        connectionMask &= ~( 1 << 1 );
        connectionMask &= ~( 1 << 2 );
        
        if ( sessionActive == false )
            connectionMask &= ~( 1 << 3 );
        
        connected = false;

    }
    
    
    /**
     * Removes this device from the sensorTwo listeners and disconnects it.
     */
    public final void releaseSensorTwo()
    {
        // Only bit 1 is cleared; the connected flag is left as it is.
        if ( sensorTwo != null )
        {
            if ( sensorTwo.resultListeners.contains( BikePowerDevice.this ) )
                sensorTwo.resultListeners.remove( BikePowerDevice.this );
                        
            sensorTwo.disconnect();
            
        }

        connectionMask &= ~( 1 << 1 );

    }

    
    /**
     * Removes this device from the sensorThree listeners and disconnects it.
     */
    public final void releaseSensorThree()
    {
        
        // Only bit 2 is cleared; the connected flag is left as it is.
        if ( sensorThree != null )
        {
            if ( sensorThree.resultListeners.contains( BikePowerDevice.this ) )
                sensorThree.resultListeners.remove( BikePowerDevice.this );
                        
            sensorThree.disconnect();
        }

        connectionMask &= ~( 1 << 2 );

    }
        
        
    /**
     * Called to release the trainer device
     */
    public final void releasePrimaryDevice()
    {
        // Clears bit 4. None of the connected formulas in this class count that bit, so connected
        // is not recomputed here.
        if ( primaryDevice != null )
        {
            if ( primaryDevice.resultListeners.contains( BikePowerDevice.this ) )
                primaryDevice.resultListeners.remove( BikePowerDevice.this );
                        
            primaryDevice.disconnect();
        }

        connectionMask &= ~( 1 << 4 );

    }
    
    
    /**
     * Called to reset the active sensor
     */
    public final void releaseActiveSensor()
    {
        // After the disconnect, connected counts bits 0 to 2 during a session and bits 0 to 3
        // otherwise. Bit 3 has just been cleared, so both forms depend only on the controller
        // channels; for example, mask 0x01 gives true.
        if ( activeSensor != null )
        {
            /* Remove listeners */
            detachActiveListeners();
        
            /* Disconnect */
            activeSensor.disconnect();

            /* Mask bit */
            connectionMask &= ~( 1 << 3 );
            connected =  sessionActive == true ? ( connectionMask & 0x7 ) > 0 : ( connectionMask & 0xf ) > 0;

        }
    }
        
    
    /**
     * Removes the listeners of the active sensor
     */
    public final void detachActiveListeners()
    {
        // activeListener stays in its field for the next sensor to reuse. The power listener is
        // dropped because it is tied to the old address.
        if ( activeSensor != null )
        {
            activeSensor.removeListener( activePowerListener );
            activeSensor.removeListener( activeListener );
            activePowerListener = null;
        }
    }
    
    
    /**
     * Removes the listeners of the second sensor and disconnects it
     */
    public final void releaseSecondarySensor()
    {
        // As with the active side, the battery listener is kept for reuse and the address-bound
        // power listener is discarded.
        if ( secondarySensor != null )
        {
            
            /* Remove listener */
            secondarySensor.removeListener( secondaryPowerListener );
            secondarySensor.removeListener( secondaryListener );
            
            secondaryPowerListener = null;
            secondarySensor.disconnect();
            
            /* Mask bit */
            connectionMask &= ~( 1 << 3 );
            connected =  sessionActive == true ? ( connectionMask & 0x7 ) > 0 : ( connectionMask & 0xf ) > 0;

        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Data Updates
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    
    
    
    /**
     * Occurs when a data source has changed
     * @param ds
     */
    @Override
    public void onDataChanged( DataSource ds )
    {

        /* Read key set */
        Set<String> keys = ds.getKeys();
        
        /* Check for heart rate */
        if ( keys.contains( "bpm" ) )
        {
            
            // Energy uses the time since the previous heart-rate update. The first update seeds
            // lastEnergyTime, so it adds nothing.
            long timestamp = System.currentTimeMillis();
            
            /* Read HR */
            heartRate = ds.getInt( "bpm" );
            
            /* Init last update time */
            if ( lastEnergyTime == 0 )
                lastEnergyTime = timestamp;
            
            /* Calc energy */
            double kcal = 0;

            // The formula gives a per-minute value that is then scaled by the elapsed minutes. For
            // example, a female user with heart rate 120, weight 68 and age 30 gives (-20.4022 +
            // 53.664 - 8.5884 + 2.22) / 4.184 ≈ 6.43 per minute, and 30000 ms elapsed adds about
            // 3.21. A negative result is never added.
            if ( isMale )
                kcal = ( ( -55.0969 + ( 0.6309 * heartRate ) + ( 0.1988 * userWeight ) + ( 0.2017 * userAge ) ) / 4.184 ); 
            else
                kcal = ( ( -20.4022 + ( 0.4472 * heartRate ) - ( 0.1263 * userWeight ) + ( 0.074 * userAge ) ) / 4.184 ); 

            /* Convert to minutes */
            kcal = kcal * ( ( (double)( timestamp - lastEnergyTime ) / 60000.0 ) );
            
            /* Set to synch */
            synchronized ( BikePowerDevice.this )
            {
                /* Add energy */
                if ( tracking == true && kcal > 0 )
                {
                    /* Update total */
                    totalEnergy += kcal;

                    /* Notify */
                    if ( listener != null )
                        listener.onEnergyUpdated( BikePowerDevice.this );
                }
                           
                /* Notify */
                if ( listener != null )
                    listener.onHeartRateUpdated( BikePowerDevice.this );
                
            }
           
            /* Update time */
            lastEnergyTime = timestamp;
            
        }
        
        /* Check for running speed data */
        if ( keys.contains( "rsc_cadence" ) )
        {
            
            /* Set cadence */
            runningCadence =  ds.getInt( "rsc_cadence" );

            /* Set speed */
            runningSpeed =  ds.getDouble( "rsc_speed" );

            // A distance of 0 or below is ignored, and the first positive value is only a
            // baseline. For example, 100.0 followed by 112.5 adds 12.5 while tracking. The
            // baseline moves even when not tracking, so distance covered while paused is never
            // added later.
            double dist = ds.getDouble( "rsc_dist" );
            
            /* Use distance if supported */
            if ( dist > 0 )
            {
                
                /* Init */
                if ( lastRunDistance == -1.0 )
                    lastRunDistance = dist;

                double dif = dist - lastRunDistance;
                
                /* If we are in an active tracking state update the distance */
                if ( tracking == true )
                    totalRunDistance += dif;
                    
                /* Set last */
                lastRunDistance = dist;
                    
            }
                
            /* Set to synch */
            synchronized ( BikePowerDevice.this )
            {
                /* Notify */
                if ( listener != null )
                {
                    // Speed and running cadence are reported on every update; distance is reported
                    // only while tracking.
                    listener.onSpeedUpdated( BikePowerDevice.this );
                    listener.onRunningCadenceUpdated( BikePowerDevice.this );
                    if ( tracking == true )
                        listener.onDistanceUpdated( BikePowerDevice.this );
                }
            }
            
            
        }
        
        /* Check for cycling cadence */
        if ( ( keys.contains( "bsc_crev" ) || keys.contains( "bike_crev" ) ) )
        {
            
            /* Cadence keys */
            String kCad = keys.contains( "bsc_crev" ) ?  "bsc_crev" : "bike_crev" ;
            // When both sets of keys are present, the speed/cadence service's keys take priority
            // over the power service's.
            String kTime = keys.contains( "bsc_crev" ) ? "bsc_crevtime" : "bike_crevtime";
            
            /* Read new values */
            int newRevs = ds.getInt( kCad );
            double newTime = ds.getDouble( kTime );

            /* Init */
            if ( lastCrankRevs == 0 )
                lastCrankRevs = ds.getInt( kCad );
            // A stored 0 counts as unset, so the first reading becomes the baseline and yields no
            // cadence until a later reading.
            if ( lastCrankTime == 0 )
                lastCrankTime = ds.getDouble( kTime );
            
            String.format( "BikeSpeedCadenceFitnessDevice - cadence newTime %e", newTime );
            
            
            double timeChange = newTime - lastCrankTime;
            // The event time wraps at 64. For example, a last time of 63.5 and a new time of 0.5
            // give 64 - 63.5 + 0.5 = 1.0.
            if ( timeChange < 0 )
                timeChange = 64 - lastCrankTime + newTime;

            // Below 1 unit of time the baseline is kept, so changes accumulate against the older
            // reading until the gap reaches 1. For example, 2 revolutions over 1.5 give 2 / 1.5 *
            // 60 = 80.
            if ( timeChange >= 1 )
            {

                /* Read */
                
                int revsChange = newRevs - lastCrankRevs;
                // Crank revolutions wrap at 0x10000. For example, a last count of 65530 and a new
                // count of 4 give 65536 - 65530 + 4 = 10.
                if ( revsChange < 0 )
                    revsChange = 0x10000 - lastCrankRevs + newRevs;

                /* Calc rotations per minute */
                bikeCadence = (int)( ( (double)revsChange / timeChange ) * 60 );
                
                String.format( "BikeSpeedCadenceFitnessDevice - calculated %d", bikeCadence );
                
                /* Update */
                synchronized ( BikePowerDevice.this )
                {

                    /* Notify */
                    if ( listener != null )
                        listener.onCrankCadenceUpdated( BikePowerDevice.this );

                }
                         
                
                // The baseline moves only after a cadence has been computed.
                lastCrankRevs = ds.getInt( kCad );
                lastCrankTime = ds.getDouble( kTime );
                
            }
            
        }

        /* Check for cycling speed */
        if ( keys.contains( "bsc_wrev" ) || keys.contains( "bike_wrev" ) )
        {
            
            /* Wheel keys */
            String kCad = keys.contains( "bsc_wrev" ) ?  "bsc_wrev" : "bike_wrev" ;
            // The wheel time wraps at 64 for bsc keys and at 32 for bike keys. For example, with
            // bike keys a last time of 31.0 and a new time of 0.5 give 32 - 31 + 0.5 = 1.5.
            String kTime = keys.contains( "bsc_wrev" ) ? "bsc_wrevtime" : "bike_wrevtime";
            
            /* Read new values */
            long newRevs = ds.getInt( kCad ) & 0xffffffffL;
            // Counts are masked to the unsigned 32-bit range before comparison, so a raw negative
            // int becomes a large positive count.
            double newTime = ds.getDouble( kTime );

            /* Init */
            if ( lastWheelRevs == 0 )
                lastWheelRevs = ds.getInt( kCad ) & 0xffffffffL;
            // A stored 0 marks an unset value here too, as in the crank block.
            if ( lastWheelTime == 0 )
                lastWheelTime = ds.getDouble( kTime );
            
            String.format( "BikeSpeedCadenceFitnessDevice wheel - %d", newRevs );
            String.format( "BikeSpeedCadenceFitnessDevice wheel - %3.5f", newTime );
            
            
            
            double timeChange = newTime - lastWheelTime;
            if ( timeChange < 0 )
                timeChange = ( keys.contains( "bsc_wrev" ) ? 64 : 32 ) - lastWheelTime + newTime;

            if ( timeChange >= 1 )
            {

                // Revolutions are treated as unsigned 32-bit values and wrap at 0x100000000. The
                // speed is the circumference in metres times the revolutions, divided by the time
                // change. For example, 2070 mm, 5 revolutions and a change of 2 give 5.175.
                long revsChange = newRevs - lastWheelRevs;
                if ( revsChange < 0 )
                    revsChange = 0x100000000L - lastWheelRevs + newRevs;

                /* Calc wheel speed */
                wheelSpeed = ( ( (double)wheelCircumference / 1000.0 ) * (double)revsChange ) / timeChange;
                
                /* Update */
                synchronized ( BikePowerDevice.this )
                {

                    /* Notify */
                    if ( listener != null )
                        listener.onWheelSpeedUpdated( BikePowerDevice.this );

                }
                         
                
                // The baseline moves only after a speed has been computed, so short gaps keep
                // accumulating.
                lastWheelRevs = ds.getInt( kCad ) & 0xffffffffL;
                lastWheelTime = ds.getDouble( kTime );
                
            }
            
        }
        
        /* Check for power */
        if ( sessionActive == false && keys.contains( "bike_power" ) )
        {
            
            // Outside a session, power comes straight from this data. During a session,
            // SensorDataListener sets powerWatts instead, so this block is skipped.
            powerWatts = ds.getInt( "bike_power" );
            
            /* Update */
            synchronized ( BikePowerDevice.this )
            {

                /* Notify */
                if ( listener != null )
                    listener.onPowerUpdated( BikePowerDevice.this );

            }

        }
        
        
        /* Indoor speed */
        if ( keys.contains( "indbike_speed" ) )
        {
            
            ds.getDouble( "indbike_speed" );
            
        }

        /* Indoor cadence */
        if ( keys.contains( "indbike_cad" ) )
        {
            
            // Stored as given and reported on every update, with no tracking check.
            indoorCadence = ds.getDouble( "indbike_cad" );

            /* Update */
            synchronized ( BikePowerDevice.this )
            {

                /* Notify */
                if ( listener != null )
                    listener.onIndoorCadenceUpdated( BikePowerDevice.this );
                
            }
            
        }

        /* Indoor power */
        if ( keys.contains( "indbike_pwr" ) )
        {
            
            // Indoor power is kept apart from powerWatts and is used by getPower only as the
            // trainer fallback. It still triggers onPowerUpdated.
            indoorPower = ds.getInt( "indbike_pwr" );

            /* Update */
            synchronized ( BikePowerDevice.this )
            {

                /* Notify */
                if ( listener != null )
                    listener.onPowerUpdated( BikePowerDevice.this );
                
            }

        }

        /* Indoor distance */
        if ( keys.contains( "indbike_dist" ) )
        {
            
            // Follows the same baseline scheme as running distance, but sends no notification.
            double dist = ds.getDouble( "indbike_dist" );
            
            /* Use distance if supported */
            if ( dist > 0 )
            {
                
                /* Init */
                if ( lastIndoorDistance == -1.0 )
                    lastIndoorDistance = dist;

                double dif = dist - lastIndoorDistance;
                
                if ( tracking == true )
                    totalIndoorDistance += dif;
                    
                /* Set last */
                lastIndoorDistance = dist;
                    
            }
            
        }

    }
    
    
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Listener
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    
    /**
     * Method called to set the listener
     * @param l
     */
    public void setListener( BikePowerCallbacks l )
    {
        // Notifications are sent inside blocks locked on this device, so this swap waits for any
        // notification already in progress.
        synchronized ( BikePowerDevice.this )
        {
            listener = l;
        }
    }

    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Power
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    
    /**
     * Returns the power
     * @return
     */
    public int getPower()
    {
        
        /* Check mode */
        if ( sessionActive == false )
            return powerWatts;

        /* No data */
        if ( powerTimestamp == 0 && secondaryPowerTimestamp == 0 && primaryDevice != null && primaryDevice.connected == true )
            return indoorPower;
        
        /* Set Mode */
        if ( sensorMode != lastSensorMode )
        {
            
            /* Preload */
            int saveMode = -1;
            // Outside a session powerWatts is returned directly. During a session with no power
            // timestamps and a connected trainer, indoorPower is returned. The mode handled here
            // is the one chosen on the previous call, because the branches below set sensorMode
            // after this check. Only a change to mode 0 is sent, with the text of the both-sides
            // string resource.
            switch ( sensorMode )
            {
                case 0: saveMode = R.string.data_dual_both; break;
                case 1: saveMode = R.string.data_dual_left; break;
                case 2: saveMode = R.string.data_dual_right; break;
            }
                
            /* Notify */
            if ( saveMode != -1 && sensorMode == 0 )
                listener.onDualModeChanged( listener.getStringResource( saveMode ), 0 );
                
            /* Update */
            lastSensorMode = sensorMode;
            
        }
        
        /* Main logic */
        if ( isActiveFresh() == true && isSecondaryFresh() == true )
        {
            
            /* Check features */
            if ( ( powerFeature == 0 || powerFeature == 1 ) &&
                 ( secondaryPowerFeature == 0 || secondaryPowerFeature == 1 ) )
                return powerWatts;
            else if ( ( powerFeature < 2 || powerFeature == 0 || powerFeature == 1 ) && secondaryPowerFeature == 2 )
                return powerWatts;
        
            /* Update mode */
            sensorMode = 0;
            
            // Both sides are fresh. When both feature values are 0 or 1, or the active one is
            // below 2 and the secondary one is 2, a single reading is returned. Otherwise the two
            // readings are summed; for example, 120 and 110 give 230.
            return powerWatts + secondaryPowerWatts;
                
        }
        else if ( isActiveFresh() == true && isSecondaryFresh() == false )
        {
        
            /* Check features */
            if ( ( powerFeature == 0 || powerFeature == 1 ) &&
                 ( secondaryPowerFeature == 0 || secondaryPowerFeature == 1 ) )
                return powerWatts;
            else if ( ( powerFeature < 2 || powerFeature == 0 || powerFeature == 1 ) && secondaryPowerFeature == 2 )
                return powerWatts;
        
            /* Update mode */
            sensorMode = 1;
            
            // Only the active side is fresh. When the same feature test does not return early, its
            // reading is doubled; for example, 120 gives 240.
            return powerWatts * 2;
                
        }
        else if ( isActiveFresh() == false && isSecondaryFresh() == true )
        {

            /* Check features */
            if ( ( powerFeature == 0 || powerFeature == 1 ) &&
                 ( secondaryPowerFeature == 0 || secondaryPowerFeature == 1 ) )
                return secondaryPowerWatts;
            else if ( ( powerFeature < 2 || powerFeature == 0 || powerFeature == 1 ) && secondaryPowerFeature == 2 )
                return secondaryPowerWatts;

            /* Update mode */
            sensorMode = 2;
            
            // Only the secondary side is fresh. When the feature test does not return early, its
            // reading is doubled and mode 2 is recorded.
            return secondaryPowerWatts * 2;

        }
        /* In this case we were never connected to the second device */
        else if ( isActiveFresh() == true && secondarySensor == null )
        {
            /* Check features */
            if ( ( powerFeature == 0 || powerFeature == 1 ) &&
                 ( secondaryPowerFeature == 0 || secondaryPowerFeature == 1 ) )
                return powerWatts;
            else if ( ( powerFeature < 2 || powerFeature == 0 || powerFeature == 1 ) )
            {
                return powerWatts;
            }

            /* Update mode */
            sensorMode = 1;
            
            return powerWatts * 2;

            
        }
        else if ( isSecondaryFresh() == true && activeSensor == null )
        {

            /* Check features */
            if ( ( powerFeature == 0 || powerFeature == 1 ) &&
                 ( secondaryPowerFeature == 0 || secondaryPowerFeature == 1 ) )
                return secondaryPowerWatts;
            else if ( ( secondaryPowerFeature < 2 ) )
            {
                return secondaryPowerWatts;
            }

            /* Update mode */
            sensorMode = 2;
            
            return secondaryPowerWatts * 2;

            
        }
        else if ( isActiveFresh() == false && isSecondaryFresh() == false )
        {
            /* Update mode */
            sensorMode = -1;
            
            // With neither side fresh the result is 0 and the mode becomes -1, so a later return
            // to mode 0 is reported again.
            return 0;
        }
        
        /* Check features */
        if ( ( powerFeature == 0 || powerFeature == 1 ) &&
             ( secondaryPowerFeature == 0 || secondaryPowerFeature == 1 ) )
            return powerWatts;
        else if ( ( powerFeature < 2 || powerFeature == 0 || powerFeature == 1 ) && secondaryPowerFeature == 2 )
            return powerWatts;
    
        /* Update mode */
        sensorMode = 0;
        
        return powerWatts + secondaryPowerWatts;
        
    }
    
    
    public int getHeartRate()
    {
        // Last bpm value, 0 until a reading arrives.
        return heartRate;
    }

    public int getBikeCadence()
    {
        // Updated only when at least 1 unit of event time has passed between crank readings.
        return bikeCadence;
    }

    public int getRunningCadence()
    {
        return runningCadence;
    }

    public double getIndoorCadence()
    {
        return indoorCadence;
    }

    public double getWheelSpeed()
    {
        // Given in metres per unit of the wheel event time.
        return wheelSpeed;
    }

    public double getRunningSpeed()
    {
        return runningSpeed;
    }

    public double getTotalRunDistance()
    {
        // Grows only while tracking is on.
        return totalRunDistance;
    }

    public double getEnergy()
    {
        // Summed from heart-rate updates while tracking is on.
        return totalEnergy;
    }

    public void setTracking( boolean b )
    {
        // Controls whether energy and distance totals grow. The baselines keep moving while it is
        // false.
        tracking = b;
    }

    public void setUserAge( int age )
    {
        // Used by the next heart-rate energy step.
        userAge = age;
    }

    public void setUserWeight( double weight )
    {
        // Used by the next heart-rate energy step; it raises the result for male users and lowers
        // it for female users.
        userWeight = weight;
    }

    public void setMale( boolean male )
    {
        // Selects which set of energy coefficients is used.
        isMale = male;
    }

    public void setWheelCircumference( int mm )
    {
        // In millimetres; the speed formula divides it by 1000.
        wheelCircumference = mm;
    }


    /**
     * Secondary sensor is active  
     * @return
     */
    public final boolean isSecondaryFresh()
    {
        // Fresh means connected and a power timestamp within the last 4000 ms. A zeroed timestamp
        // is never fresh.
        return secondarySensor != null && secondarySensor.connected && ( System.currentTimeMillis() - secondaryPowerTimestamp ) < 4000;        
    }

    
    /**
     * Active sensor is present 
     * @return
     */
    public final boolean isActiveFresh()
    { 
        // The same test for the active side, using powerTimestamp.
        return activeSensor != null && activeSensor.connected && ( System.currentTimeMillis() - powerTimestamp ) < 4000;
    }
 
    
    /**
     *  Callbacks
     */
    public interface BikePowerCallbacks
    {

        public void onWheelSpeedUpdated( BikePowerDevice d );

        public void onRunningCadenceUpdated( BikePowerDevice d );
        
        public void onDistanceUpdated( BikePowerDevice d );

        public void onSpeedUpdated( BikePowerDevice d );

        /**
         * Sent only while tracking, and only when a positive energy step was added.
         */
        public void onEnergyUpdated( BikePowerDevice d );

        /**
         * Battery status update
         */
        public void onBatteryLevel( String address, int level );
        
        /**
         * Sent after each cadence computation.
         */
        public void onCrankCadenceUpdated( BikePowerDevice d );

        /**
         * Sent on every heart-rate update, whether or not tracking is on.
         */
        public void onHeartRateUpdated( BikePowerDevice d );
        
        /**
         * Sent from both the sensor power path and the indoor power path; getPower gives the
         * combined value.
         */
        public void onPowerUpdated( BikePowerDevice d );

        /**
         * Called from getPower with a resolved string and 0 as the second value.
         */
        public void onDualModeChanged( String msg, int len );

        public void onIndoorCadenceUpdated( BikePowerDevice d );

        /**
         * Receives the text built from control point replies.
         */
        public void onLogMessage( String tag, String msg );

        /**
         * Returns a string resource
         * @param id
         * @return
         */
        public String getStringResource( int id );
        
    }

    
}
