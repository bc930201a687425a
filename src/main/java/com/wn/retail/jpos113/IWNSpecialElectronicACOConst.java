/*
 * Collects the numeric and text constants that a special-electronic device service and its callers
 * share. The groups are command codes for switches, pole lights and indicator LEDs, flash-mode
 * codes with matching descriptions, firmware byte values, protocol command bytes, state-report
 * positions, report lengths, error codes and DirectIO command numbers. Every field of an interface
 * is implicitly public static final, so primitive and String values here are compile-time
 * constants inlined into each user. Changing one therefore needs a rebuild of every class that
 * reads it. Several names deliberately share one value.
 */
package com.wn.retail.jpos113;

public interface IWNSpecialElectronicACOConst
{
  String  SVN_REVISION                     = "$LastChangedRevision: 12487 $";
  String  SVN_DATE                         = "$LastChangedDate:: 2013-08-08 06:47:42#$";

  
  /** The JavaPOS DeviceServiceDescription for this device service.
   * Note: No special characters allowed. */
  String  DEVICE_SERVICE_DESCRIPTION       = "Wincor Nixdorf JavaPOS 'Special Electronic ACO'";
  String  PHYSICAL_DEVICE_NAME             = "CSE-ACO";    
  /**
   * Switch commands run without gaps from 1 to 18; 19 is not assigned, and the query group starts
   * at GET_STATE = 20.
   */
  int     RESERVE_PORT1_SWITCH             =  1;
  int     RESERVE_PORT2_SWITCH             =  2;
  int     RESERVE_PORT3_SWITCH             =  3;
  int     POWER_AMPLIFIER_1_SWITCH         =  4;
  int     POWER_AMPLIFIER_2_SWITCH         =  5;
  int     POWER_AMPLIFIER_3_SWITCH         =  6;
  int     RESERVE_POWER_PORT_SWITCH        =  7;
  int     SPECIAL_OUTPUT_1_SWITCH          =  8;
  int     SPECIAL_OUTPUT_2_SWITCH          =  9;
  int     SPECIAL_OUTPUT_3_SWITCH          = 10;
  int     MEI_SWITCH                       = 11;
  int     MOTOR_1_SWITCH                   = 12;
  int     MOTOR_2_SWITCH                   = 13;
  int     DIRECTION_MOTOR_1_SWITCH         = 14;
  int     AUTOSTOP_MOTOR_1_SET             = 15;
  int     ARTICLE_COUNTER_INCREMENT        = 16;
  int     ARTICLE_COUNTER_RESET            = 17;
  int     POWER_SUPPLY_SWITCH              = 18;

  int     GET_STATE                        = 20;
  int     GET_CONFIG_COMMAND               = 21;
  int     AUTOSTOP_DELAY                   = 22;
  int     COLD_REBOOT                      = 23;
  int     UNCORRECT_COMMAND                =   24;
  
  int     EXTERNAL_LEDS_SWITCH_ON          = 25;
  int     EXTERNAL_LEDS_SWITCH_OFF         = 26;
  /**
   * The gate commands 210 and 211 lie far outside the neighbouring 25–26 range and collide with no
   * other constant in this interface.
   */
  int     DIRECTIO_CMD_GATE_OPEN           = 210;
  int     DIRECTIO_CMD_GATE_CLOSE          = 211;
  
  /**
   * On/off pairs keep ON on the even value and OFF on the following odd value, e.g. red 30/31,
   * green 32/33, yellow 34/35.
   */
  int     POLELIGHT_RED_ON                 = 30;
  int     POLELIGHT_RED_OFF                = 31;
  int		  POLELIGHT_GREEN_ON               = 32;
  int     POLELIGHT_GREEN_OFF              = 33;
  int     POLELIGHT_YELLOW_ON              = 34;
  int     POLELIGHT_YELLOW_OFF             = 35;

  int     WHITE_LIGHT_ON                   = 44;
  int     WHITE_LIGHT_OFF                  = 45;
   
  // These constants are for external LEDs 
  int     MEI_BIM_ON                       = 70;
  /**
   * MEI_NOTEIN_ON reuses 70 from MEI_BIM_ON, and each following pair of names likewise shares one
   * code. A Java switch may therefore use only one name of each pair as a case label, because two
   * labels with the same constant value fail to compile.
   */
  int     MEI_NOTEIN_ON                    = 70;
  int     MEI_BIM_OFF                      = 71;
  int     MEI_NOTEIN_OFF                   = 71;
  int     MEI_COININ_ON                    = 72;
  int     MEI_COININ_OFF                   = 73;
  int     MEI_COINOUT_ON                   = 74;
  int     MEI_COINOUT_OFF                  = 75;
  int     MEI_BON_ON                       = 76;
  int     MEI_RECEIPT_ON                   = 76;
  int     MEI_BON_OFF                      = 77;
  int     MEI_RECEIPT_OFF                  = 77;
  int     MEI_PIN_ON                       = 78;
  int     MEI_EFT_ON                       = 78;
  int     MEI_PIN_OFF                      = 79;
  int     MEI_EFT_OFF                      = 79;
  int     MEI_TICKETIN_ON                  = 80;
  int     MEI_COUPON_ON                    = 80;
  int     MEI_TICKETIN_OFF                 = 81;
  int     MEI_COUPON_OFF                   = 81;
  int     MEI_AZM_ON                       = 82;
  int     MEI_NOTOUT_ON                    = 82;
  int     MEI_AZM_OFF                      = 83;
  int     MEI_NOTEOUT_OFF                  = 83;
  
  /**
   * Flash codes 84–90 continue directly after the last OFF code 83 and are aliased in pairs the
   * same way as the on/off codes.
   */
  int MEI_BIM_FLASH      = 84;    // to all other LEDs a !
  int MEI_NOTEIN_FLASH   = 84;    // to all other LEDs a !
  int MEI_COININ_FLASH   = 85;    // to all other LEDs a !
  int MEI_COINOUT_FLASH  = 86;    // to all other LEDs a !
  int MEI_BON_FLASH      = 87;    // to all other LEDs a !
  int MEI_RECEIPT_FLASH  = 87;    // to all other LEDs a !
  int MEI_PIN_FLASH      = 88;    // to all other LEDs a !
  int MEI_EFT_FLASH      = 88;    // to all other LEDs a !
  int MEI_TICKETIN_FLASH = 89;    // to all other LEDs a !
  int MEI_COUPON_FLASH   = 89;    // to all other LEDs a !
  int MEI_AZM_FLASH      = 90;    // to all other LEDs a !
  int MEI_NOTEOUT_FLASH  = 90;    // to all other LEDs a !
    
  // These constants are for external LEDs 
  int     MEI_1_ON                         = 50;
  /**
   * LEDs 1–8 follow ON = 50 + 2·(n−1) and OFF = ON + 1, e.g. MEI_5_ON = 50 + 8 = 58 and MEI_5_OFF
   * = 59.
   */
  int     MEI_1_OFF                        = 51;
  int     MEI_2_ON                         = 52;
  int     MEI_2_OFF                        = 53;
  int     MEI_3_ON                         = 54;
  int     MEI_3_OFF                        = 55;
  int     MEI_4_ON                         = 56;
  int     MEI_4_OFF                        = 57;
  int     MEI_5_ON                         = 58;
  int     MEI_5_OFF                        = 59;
  int     MEI_6_ON                         = 60;
  int     MEI_6_OFF                        = 61;
  int     MEI_7_ON                         = 62;
  int     MEI_7_OFF                        = 63;
  int     MEI_8_ON                         = 64;
  int     MEI_8_OFF                        = 65;
  
  /**
   * LEDs 9–12 do not continue that formula, which would give 66 for MEI_9_ON. Instead they use ON
   * = 166 + 2·(n−9), e.g. MEI_11_ON = 166 + 4 = 170.
   */
  int     MEI_9_ON                         = 166;
  int     MEI_9_OFF                        = 167;
  int     MEI_10_ON                        = 168;
  int     MEI_10_OFF                       = 169;
  int     MEI_11_ON                        = 170;
  int     MEI_11_OFF                       = 171;
  int     MEI_12_ON                        = 172;
  int     MEI_12_OFF                       = 173;
  
  /**
   * The eight flash codes 36–43 fill the gap between the pole-light codes (30–35) and the
   * white-light codes (44–45), so the ranges do not overlap.
   */
  int     MEI1_FLASH                       = 36;   // Flash syn. 0,5 Hz
  int     MEI2_FLASH                       = 37;   // Flash syn. 1 Hz
  int     MEI3_FLASH                       = 38;   // Flash syn. 2 Hz
  int     MEI4_FLASH                       = 39;   // Flash syn. 4 Hz
  int     MEI5_FLASH                       = 40;   // Flash asyn. 0,5 Hz
  int     MEI6_FLASH                       = 41;   // Flash asyn. 1 Hz
  int     MEI7_FLASH                       = 42;   // Flash asyn. 2 Hz
  int     MEI8_FLASH                       = 43;   // Flash asyn. 4 Hz
  
  /**
   * Values from 10000 up stay clear of the small command codes above, so both can be told apart in
   * one int parameter.
   */
  int GET_HW_CONFIGURATION = 10000; 
  int SWITCH_LOGICAL_LIGHT = 10001; // LightDevice-specific: switch an output-line that is a logical light (keylight, backlight, antishoplifting, etc.) to ON (stationary) or OFF
  int GET_SERVICEABILITY_DATA = 10002;
  
  /**
   * Digit n here matches the frequency comment of MEI n_FLASH, whose value is 35 + n, e.g. "2"
   * with MEI2_FLASH = 37. Because these are Strings, compare them with equals(), not ==.
   */
  String MEI_FLASH_SYNC_ONE_HALF_HZ       = "1";
  String MEI_FLASH_SYNC_ONE_HZ            = "2";
  String MEI_FLASH_SYNC_TWO_HZ            = "3";
  String MEI_FLASH_SYNC_FOUR_HZ           = "4";
  String MEI_FLASH_ASYNC_ONE_HALF_HZ      = "5";
  String MEI_FLASH_ASYNC_ONE_HZ           = "6";
  String MEI_FLASH_ASYNC_TWO_HZ           = "7";
  String MEI_FLASH_ASYNC_FOUR_HZ          = "8";
  String MEI_CONSTANT_ON                  = "9";
  String MEI_CONSTANT_OFF                 = "A";  
  
  /**
   * These equal RESERVE_PORT1_SWITCH to RESERVE_PORT3_SWITCH (1–3), so either name yields the same
   * number.
   */
  int RESERVE_PORT1 =1;
  int RESERVE_PORT2 =2;
  int RESERVE_PORT3 =3;
  
  // command to set in the output from the dd
  byte FW_STATE_ON  = (byte)0xFF;
  /**
   * The (byte) cast is required because 0xFF is 255, outside byte range, and the stored value is
   * −1. A received byte compares equal to this constant, but not to the int literal 0xFF unless it
   * is masked with & 0xFF first.
   */
  byte FW_STATE_OFF = (byte)0x00;
  
  /**
   * ON, ENABLE and BACKWARD all share 0xFF, and OFF, DISABLE and FORWARD all share 0x00. Only the
   * command a byte belongs to tells which meaning it carries.
   */
  byte FW_ENABLE    = (byte)0xFF;
  byte FW_DISABLE   = (byte)0x00;  

  byte FW_BACKWARD  = (byte)0xFF;
  byte FW_FORWARD   = (byte)0x00;
  
  int COMMAND_STATUS                        = 0x01;
  int COMMAND_SIGNAL_TONE                   = 0x02;
  /**
   * This array holds ints while the next holds bytes, so its elements must be narrowed before
   * going into a byte report. As with any array field, the reference is final but the elements are
   * not, and a write into it changes it for every user.
   */
  int COMMAND_COLD_REBOOT []                = {0x03, 0x01, 0x00};
  byte COMMAND_24V_POWER_DEVICE []          = {0x04, 0x01, 0x00};
  int COMMAND_CENTRAL_MEI                   = 0x05; //old
  int COMMAND_CONTROL_PANEL_1_MEI           = 0x06; //old
  int COMMAND_CONTROL_PANEL_2_MEI           = 0x07; //old
  //0x08 is blank
  int COMMAND_CONTROL_PANEL_LIGHTS          = 0x09; // Keylight and Backlight Front and Side, old
  int COMMAND_LOGO_LIGHTS                   = 0x0A; // Logo FTTB NSD-T
  int COMMAND_CONTROL_PANEL_OUTPUT_1        = 0x0B; //Control panel output counter, old
  int COMMAND_ECO_POWER_DISTRIBUTOR         = 0x0C; //ECO power distributor (printer)
  int COMMAND_LOGO_POWER_DISTRIBUTOR        = 0x0D; //Logo Power distributor (HBD for NSD-T)
  int COMMAND_CRT_MONITOR                   = 0x0E;
  int COMMAND_OUTPUT_1                      = 0x0F; //Output counter 1, old
  int COMMAND_OUTPUT_2                      = 0x10; //Output counter 2, old
  int COMMAND_OUTPUT_3                      = 0x11; //Output counter 3, old
  int COMMAND_POWER_OUTPUT_1                = 0x12; // power management independent, POS PC (ECR), 24 v
  int COMMAND_EXTERNAL_LED                  = 0x13; //Antishoplifting light, Illumination Lux, .. in operation
  int COMMAND_POWER_SUPPLY                  = 0x14; // command for the power supply with preamplifier on cp
  /**
   * The codes skip from 0x14 to 0x1A; 0x15–0x19 have no name here.
   */
  int COMMAND_RESET_LCD_LIGHTS_FLAG         = 0x1A;
    
  /**
   * These LED identifiers restart at 1 and so overlap COMMAND_STATUS, COMMAND_SIGNAL_TONE and
   * others. Only the field position decides which set a value belongs to.
   */
  int EXTERNAL_STAND_BY_LED     = 0x01;
  int EXTERNAL_POWER_LED        = 0x02;
  int EXTERNAL_UPS_WORKING_LED  = 0x03;
  int EXTERNAL_CAPACITY_EMPTY_LED= 0x04;
  int EXTERNAL_LCD_LIGHT_LED    = 0x05;
  int EXTERNAL_SOP_LED = 0x06;
  
  String TEXT_MEI_FLASH_SYNC_ONE_HALF_HZ       = "blinking frequency 0,5 Hz synchron";
  String TEXT_MEI_FLASH_SYNC_ONE_HZ            = "blinking frequency 1,0 Hz synchron";
  String TEXT_MEI_FLASH_SYNC_TWO_HZ            = "blinking frequency 2,0 Hz synchron";
  String TEXT_MEI_FLASH_SYNC_FOUR_HZ           = "blinking frequency 4,0 Hz synchron";
  String TEXT_MEI_FLASH_ASYNC_ONE_HALF_HZ      = "blinking frequency 0,5 Hz asynchron";
  String TEXT_MEI_FLASH_ASYNC_ONE_HZ           = "blinking frequency 1,0 Hz asynchron";
  String TEXT_MEI_FLASH_ASYNC_TWO_HZ           = "blinking frequency 2,0 Hz asynchron";
  String TEXT_MEI_FLASH_ASYNC_FOUR_HZ          = "blinking frequency 4,0 Hz asynchron";
  String TEXT_MEI_CONSTANT_ON                  = "Media Entry Indicator on";
  String TEXT_MEI_CONSTANT_OFF                 = "Media Entry Indicator off";    
  
  /**
   * GENERAL_FLAGS, ERROR_CODES, LAST_COMMAND and I_SQUARE_C_STATE (1, 26, 27, 28) are all below
   * 36, so each is a valid index into a buffer of STATE_LENGTH bytes (0–35).
   */
  int STATE_LENGTH = 36;
  int GENERAL_FLAGS = 1;
  int ERROR_CODES = 26;
  int LAST_COMMAND = 27;
  int I_SQUARE_C_STATE = 28;
  
  // dynamic configuration of Logicals 
  int CENTRAL_SPECIAL_ELECTRONIC = 0;
  /**
   * The values 0, 1 and 2 are contiguous from zero, so they can index a three-element table
   * directly.
   */
  int CONTROL_PANEL_1_SPECIAL_ELECTRONIC = 1;
  int CONTROL_PANEL_2_SPECIAL_ELECTRONIC = 2;
  
  /**
   * BYTE_LEN is 255, the usual mask for reading a signed byte unsigned, e.g. (byte)0xFF & BYTE_LEN
   * gives 255 instead of −1.
   */
  int     BYTE_LEN                       = 0x00FF;
  /**
   * Output reports are 16 bytes and input reports 48. The 36-byte STATE_LENGTH is smaller than the
   * input report length.
   */
  int     OUTPUT_REPORT_LEN              = 0x10;
  int     INPUT_REPORT_LEN               = 0x30;
  
  // Error Codes
  byte ERROR_NO_ERROR           = (byte) 0xFF;
  /**
   * Success is 0xFF (byte −1), not zero, while the error codes run from 1 to 7. A check must
   * compare against ERROR_NO_ERROR, and a zero byte matches none of these constants.
   */
  byte ERROR_STILL_BUSY         = (byte) 0x01;
  byte ERROR_COMMAND_NOT_VALID  = (byte) 0x02;
  byte ERROR_COMMAND_PARAMETER_NOT_VALID= (byte)  0x03;
  byte ERROR_SELF_TEST          = (byte)   0x04;
  byte ERROR_WRITE_FLASH        = (byte)    0x05;
  byte ERROR_LOAD_SECURITY      = (byte) 0x06;
  byte ERROR_NO_TRANSPORT_KEY_LOADED    = (byte)0x07;
	
  //DirectIO
	int	DIRECT_IO_COMMAND_QUERY_INPUT_PORTS        =11001;
	/**
	 * Input-port commands use 11001–11005, output and audio commands 11011–11020, and the
	 * system-port command 11032. Values 11006–11010 and 11021–11031 are unassigned, and most
	 * commands come as a plain and a _UDM variant.
	 */
	int	DIRECT_IO_COMMAND_QUERY_INPUT_PORTS_UDM    =11002;
	int	DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES       =11003;
	int	DIRECT_IO_COMMAND_QUERY_INPUT_PORT_STATES_UDM   =11004;
	int	DIRECT_IO_COMMAND_ENABLE_INPUT_PORT_EVENTS  =11005;
	int	DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS        =11011;
    int	DIRECT_IO_COMMAND_QUERY_OUTPUT_PORTS_UDM    =11012;
    int	DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS       =11013;
    int	DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM   =11014;
    int	DIRECT_IO_COMMAND_PULSE_OUTPUT_PORT         =11015;
	int	DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT        =11016;
    int	DIRECT_IO_COMMAND_TOGGLE_OUTPUT_PORT_UDM    =11017;
    int	DIRECT_IO_COMMAND_QUERY_AUDIO_PORTS_UDM     =11018;
    int	DIRECT_IO_COMMAND_QUERY_AUDIO_PORT_STATES_UDM   =11019;
    int	DIRECT_IO_COMMAND_OPERATE_AUDIO_PORT_UDM    =11020;
    int	DIRECT_IO_COMMAND_OPERATE_SYSTEM_PORT_UDM   =11032;

}
