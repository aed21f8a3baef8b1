/*
 * Holds the command codes for the board. Binary commands are two-byte arrays that CarrierProtocol
 * sends as frame headers and later compares against its remembered header to decide how each reply
 * and progress event is handled. Text commands are the bytes of their names, and bytesToHex
 * renders any byte array as uppercase hex. Every field is static, so all code shares the same
 * arrays.
 */
package com.beltetia.mobile.android.carrier;

/**
 * The commands used to communicate with the hardware board.
 */
class Commands {
    /**
     * CarrierProtocol compares both bytes of each binary code with the first two bytes it last
     * sent, so the codes must stay pairwise distinct or replies will reach the wrong branch.
     * getEnrolledCount sends this code alone; a reply of 90 00 followed by a count byte reaches
     * onEnrolledCount.
     */
    public static final byte[] enrolledCount = {0x70, 0x01};
    /**
     * getDirectory sends this code alone, and the reply is split into names by the directory
     * branch of onPayloadReceived.
     */
    public static final byte[] directory = {0x70, 0x02};
    /**
     * The four LED codes have no reply branch, so whatever comes back reaches onPayloadReceived
     * unchanged.
     */
    public static final byte[] ledRed = {0x70, 0x10};
    public static final byte[] ledGreen = {0x70, 0x11};
    public static final byte[] ledBlue = {0x70, 0x12};
    public static final byte[] ledChase = {0x70, 0x13};
    /**
     * After fingerprint is sent, progress goes to onProgress and the whole reply, status bytes
     * included, goes to onFingerprint.
     */
    public static final byte[] fingerprint = {0x70, 0x20};
    /**
     * A reply to deenrollAll is reduced to a pass or fail flag taken from its first two bytes.
     */
    public static final byte[] deenrollAll = {0x70, 0x21};
    /**
     * A literal such as 0xffffff80 is an int equal to -128, which fits in a byte, so it compiles
     * without a cast and is stored as 0x80. This code is therefore 80 CB.
     */
    public static final byte[] cardStatus = {0xffffff80, 0xffffffcb};
    /**
     * readFile and readLockedFile become the start of the frame built by buildNamedPacket: these
     * two bytes, eight zero bytes, a length byte and the name.
     */
    public static final byte[] readFile = {0x70, 0x03};
    public static final byte[] readLockedFile = {0x70, 0xffffff83};
    /**
     * setExtra shares its second byte, 0x84, with randomNumber. The first bytes differ and
     * matching compares both, so the two never collide.
     */
    public static final byte[] setExtra = {0x70, 0xffffff84};
    /**
     * Replies to sendSecure, readLockedFile, setExtra and readFile are passed whole to onFileRead,
     * and their progress goes to onProgress.
     */
    public static final byte[] sendSecure = {0x70, 0xffffff88};
    /**
     * writeFile and writeLockedFile head the frame built by buildHashedPacket. Replies to them and
     * to sendChunk and sendFlag become onFileWrite flags, and their progress goes to
     * onPercentComplete.
     */
    public static final byte[] writeFile = {0x70, 0x05};
    public static final byte[] sendChunk = {0x70, 0xffffff85};
    public static final byte[] sendFlag = {0x70, 0xffffff86};
    public static final byte[] writeLockedFile = {0x70, 0xffffff87};
    /**
     * deleteFile is followed directly by the length byte and the name, with no eight-byte gap, as
     * appendPrefixed builds it.
     */
    public static final byte[] deleteFile = {0x70, 0x04};
    /**
     * Within the 0x90 group, replies to enroll and verify yield a flag plus the signed third byte.
     * Replies to randomNumber lose their two status bytes. The other codes here have no branch of
     * their own.
     */
    public static final byte[] enroll = {0xffffff90, 0x30};
    public static final byte[] queryConfig = {0xffffff90, 0x51};
    public static final byte[] vStatus = {0xffffff90, 0x52};
    public static final byte[] customerNumber = {0xffffff90, 0x56};
    public static final byte[] verify = {0xffffff90, 0xffffff82};
    public static final byte[] randomNumber = {0xffffff90, 0xffffff84};
    public static final byte[] cardSerial = {0xffffff90, 0xffffff89};
    public static final byte[] setTimer = {0x70, 0x23};
    public static final byte[] setLimit = {0x70, 0x22};
    public static final byte[] setSlot = {0x70, 0x06};

    /**
     * Each text command is the result of String.getBytes on its name, using the platform default
     * charset. For these uppercase ASCII names that means one byte per character, so cmdReboot is
     * six bytes. No terminator or length prefix is added.
     */
    static public byte[] cmdReboot = "REBOOT".getBytes();
    /**
     * If one of these passed through CarrierProtocol.sendRaw, its first two characters would
     * become the remembered header, for example 52 45 for REBOOT. An uppercase ASCII letter never
     * equals 0x70, 0x80 or 0x90, so no binary code matches, and replies would reach
     * onPayloadReceived.
     */
    static public byte[] cmdStandby = "STANDBY".getBytes();
    static public byte[] cmdShutdown = "SHUTDOWN".getBytes();
    static public byte[] cmdPowerOff = "POWEROFF".getBytes();
    static public byte[] cmdEsp32Reset = "ESP32_RESET".getBytes();
    static public byte[] cmdEsp32Wakeup = "ESP32_WAKEUP".getBytes();
    static public byte[] cmdBuzzerOn = "BUZZER_ON".getBytes();
    static public byte[] cmdBuzzerOff = "BUZZER_OFF".getBytes();
    static public byte[] cmdGnssOn = "GNSS_ON".getBytes();
    static public byte[] cmdGnssOff = "GNSS_OFF".getBytes();
    static public byte[] cmdMelodyTest = "MELODY_TEST".getBytes();
    static public byte[] cmdNfcEnableRadio = "NFC_ENABLE_RADIO".getBytes();
    static public byte[] cmdNfcDisableRadio = "NFC_DISABLE_RADIO".getBytes();
    static public byte[] cmdAirplane = "AIRPLANE".getBytes();
    static public byte[] cmdRunning = "RUNNING".getBytes();
    static public byte[] cmdLedBehavior = "LED_BEHAVIOR".getBytes();
    /**
     * cmdLedBehaviorAlt holds the same bytes as cmdLedBehavior, but it is a separate array from
     * its own getBytes call. Changing the contents of one leaves the other as it was.
     */
    static public byte[] cmdLedBehaviorAlt = "LED_BEHAVIOR".getBytes();
    static public byte[] cmdEsp32SetDefault = "ESP32_SET_DEFAULT".getBytes();
    static public byte[] cmdFixAdc = "FIX_ADC".getBytes();
    static public byte[] cmdEsp32GetFwVersion = "ESP32_GET_FWVERSION".getBytes();
    static public byte[] cmdGetHn = "GET_HN".getBytes();
    /**
     * Names come in GET and SET pairs that share the text after the prefix. These arrays hold only
     * the name, with no value bytes.
     */
    static public byte[] cmdSetHn = "SET_HN".getBytes();
    static public byte[] cmdGnssGetAssistAu = "GNSS_GET_ASSIST_AU".getBytes();
    static public byte[] cmdGnssSetAssistAu = "GNSS_SET_ASSIST_AU".getBytes();
    static public byte[] cmdGnssGetGiveUpTimer = "GNSS_GET_GIVEUP_TMR".getBytes();
    static public byte[] cmdGnssSetGiveUpTimer = "GNSS_SET_GIVEUP_TMR".getBytes();
    static public byte[] cmdGnssGetPosition = "GNSS_GET_POSITION".getBytes();
    static public byte[] cmdGnssSetPosition = "GNSS_SET_POSITION".getBytes();
    static public byte[] cmdGnssGetMode = "GNSS_GET_MODE".getBytes();
    static public byte[] cmdGnssSetMode = "GNSS_SET_MODE".getBytes();
    /**
     * cmdGnssOnAlt and cmdGnssOffAlt carry the same text as cmdGnssOn and cmdGnssOff, so a
     * receiver cannot tell from the bytes which field was used.
     */
    static public byte[] cmdGnssOnAlt = "GNSS_ON".getBytes();
    static public byte[] cmdGnssOffAlt = "GNSS_OFF".getBytes();
    static public byte[] cmdGnssGetInterval = "GNSS_GET_INTERVAL".getBytes();
    static public byte[] cmdGnssSetInterval = "GNSS_SET_INTERVAL".getBytes();
    static public byte[] cmdGnssGetMaintenanceInt = "GNSS_GET_MAINTENANCE_INT".getBytes();
    static public byte[] cmdGnssSetMaintenanceInt = "GNSS_SET_MAINTENANCE_INT".getBytes();
    static public byte[] cmdGnssGetLog = "GNSS_GET_LOG".getBytes();
    static public byte[] cmdGnssGetSatLog = "GNSS_GET_SAT_LOG".getBytes();
    static public byte[] cmdGnssGetNmeaLog = "GNSS_GET_NMEA_LOG".getBytes();
    static public byte[] cmdGnssGetLastNmea = "GNSS_GET_LAST_NMEA".getBytes();
    static public byte[] cmdGetSleepBatV = "GET_SLEEPBATV".getBytes();
    static public byte[] cmdSetSleepBatV = "SET_SLEEPBATV".getBytes();
    static public byte[] cmdGetCardBatV = "GET_CARDBATV".getBytes();
    static public byte[] cmdSetCardBatV = "SET_CARDBATV".getBytes();
    static public byte[] cmdGetCardTimeout = "GET_CARD_TIMEOUT".getBytes();
    static public byte[] cmdSetCardTimeout = "SET_CARD_TIMEOUT".getBytes();
    static public byte[] cmdGetBuzzerVol = "GET_BUZZER_VOL".getBytes();
    static public byte[] cmdSetBuzzerVol = "SET_BUZZER_VOL".getBytes();
    static public byte[] cmdGetCardAutomelody = "GET_CARD_AUTOMELODY".getBytes();
    static public byte[] cmdSetCardAutomelody = "SET_CARD_AUTOMELODY".getBytes();
    static public byte[] cmdNfcGetRadioStatus = "NFC_GET_RADIO_STATUS".getBytes();
    static public byte[] cmdGetNfcSmType = "GET_NFC_SMTYPE".getBytes();
    static public byte[] cmdSetNfcSmType = "SET_NFC_SMTYPE".getBytes();
    static public byte[] cmdGetNfcPollInt = "GET_NFC_POLLINT".getBytes();
    static public byte[] cmdSetNfcPollInt = "SET_NFC_POLLINT".getBytes();
    static public byte[] cmdNfcGetStatus = "NFC_GET_STATUS".getBytes();
    static public byte[] cmdExtFlashGetStatus = "EXTFLASH_GET_STATUS".getBytes();
    static public byte[] cmdExtFlashTest = "EXTFLASH_TEST".getBytes();
    static public byte[] cmdGetPcbaType = "GET_PCBA_TYPE".getBytes();
    static public byte[] cmdSetPcbaType = "SET_PCBA_TYPE".getBytes();
    static public byte[] cmdBuild = "BUILD".getBytes();
    static public byte[] cmdVersion = "VERSION".getBytes();
    static public byte[] cmdBoardId = "BOARDID".getBytes();
    static public byte[] cmdGetSn = "GET_SN".getBytes();
    static public byte[] cmdSetSn = "SET_SN".getBytes();
    static public byte[] cmdGetBd = "GET_BD".getBytes();
    static public byte[] cmdSetBd = "SET_BD".getBytes();
    /**
     * Same text as cmdNfcGetStatus, held in a separate array.
     */
    static public byte[] cmdNfcGetStatusAlt = "NFC_GET_STATUS".getBytes();
    static public byte[] cmdNfcSetStatus = "NFC_SET_STATUS".getBytes();
    static public byte[] cmdGetPmicId = "GET_PMIC_ID".getBytes();
    static public byte[] cmdGetVbat = "GET_VBAT".getBytes();
    static public byte[] cmdGetBatPres = "GET_BAT_PRES".getBytes();
    static public byte[] cmdAccelerometerGetStatus = "ACCELEROMETER_GET_STATUS".getBytes();
    static public byte[] cmdGetIdleTimeout = "GET_IDLE_TIMEOUT".getBytes();
    static public byte[] cmdSetIdleTimeout = "SET_IDLE_TIMEOUT".getBytes();
    static public byte[] cmdEsp32GetRfMode = "ESP32_GET_RFMODE".getBytes();
    static public byte[] cmdEsp32SetRfMode = "ESP32_SET_RFMODE".getBytes();
    static public byte[] cmdEsp32GetSsid = "ESP32_GET_SSID".getBytes();
    static public byte[] cmdEsp32SetSsid = "ESP32_SET_SSID".getBytes();
    static public byte[] cmdEsp32GetWifiScan = "ESP32_GET_WIFISCAN".getBytes();
    static public byte[] cmdEsp32GetPassword = "ESP32_GET_PASSWORD".getBytes();
    static public byte[] cmdEsp32SetPassword = "ESP32_SET_PASSWORD".getBytes();
    static public byte[] cmdEsp32GetTcpPort = "ESP32_GET_TCPPORT".getBytes();
    static public byte[] cmdEsp32SetTcpPort = "ESP32_SET_TCPPORT".getBytes();
    static public byte[] cmdEsp32GetIpAddress = "ESP32_GET_IPADDRESS".getBytes();
    static public byte[] cmdEsp32SetIpAddress = "ESP32_SET_IPADDRESS".getBytes();
    static public byte[] cmdEsp32GetChannel = "ESP32_GET_CHANNEL".getBytes();
    static public byte[] cmdEsp32SetChannel = "ESP32_SET_CHANNEL".getBytes();
    static public byte[] cmdEsp32GetWifiTxPwr = "ESP32_GET_WIFITXPWR".getBytes();
    static public byte[] cmdEsp32SetWifiTxPwr = "ESP32_SET_WIFITXPWR".getBytes();
    static public byte[] cmdEsp32GetSocketMode = "ESP32_GET_SOCKETMODE".getBytes();
    static public byte[] cmdEsp32SetSocketMode = "ESP32_SET_SOCKETMODE".getBytes();
    static public byte[] cmdEsp32GetNameserver = "ESP32_GET_NAMESERVER".getBytes();
    static public byte[] cmdEsp32GetServerIp = "ESP32_GET_SERVERIP".getBytes();
    static public byte[] cmdEsp32SetServerIp = "ESP32_SET_SERVERIP".getBytes();
    static public byte[] cmdEsp32SetNameserver = "ESP32_SET_NAMESERVER".getBytes();
    static public byte[] cmdEsp32GetGateway = "ESP32_GET_GATEWAY".getBytes();
    static public byte[] cmdEsp32SetGateway = "ESP32_SET_GATEWAY".getBytes();
    static public byte[] cmdEsp32GetSnmk = "ESP32_GET_SNMK".getBytes();
    static public byte[] cmdEsp32SetSnmk = "ESP32_SET_SNMK".getBytes();
    static public byte[] cmdEsp32GetIpMode = "ESP32_GET_IPMODE".getBytes();
    static public byte[] cmdEsp32SetIpMode = "ESP32_SET_IPMODE".getBytes();
    static public byte[] cmdEsp32GetSslStat = "ESP32_GET_SSLSTAT".getBytes();
    static public byte[] cmdEsp32SetSslStat = "ESP32_SET_SSLSTAT".getBytes();
    static public byte[] cmdEsp32GetRfConnStat = "ESP32_GET_RFCONNSTAT".getBytes();
    /**
     * Same text as cmdEsp32GetServerIp, held in a separate array.
     */
    static public byte[] cmdEsp32GetServerIpAlt = "ESP32_GET_SERVERIP".getBytes();
    static public byte[] cmdEsp32GetAdvName = "ESP32_GET_ADVNAME".getBytes();
    static public byte[] cmdEsp32SetAdvName = "ESP32_SET_ADVNAME".getBytes();
    static public byte[] cmdEsp32GetBleTxPwr = "ESP32_GET_BLETXPWR".getBytes();
    static public byte[] cmdEsp32SetBleTxPwr = "ESP32_SET_BLETXPWR".getBytes();
    static public byte[] cmdEsp32GetRssiThrhld = "ESP32_GET_RSSITHRHLD".getBytes();
    static public byte[] cmdEsp32SetRssiThrhld = "ESP32_SET_RSSITHRHLD".getBytes();
    static public byte[] cmdEsp32GetBlePollIntrvl = "ESP32_GET_BLEPOLLINTRVL".getBytes();
    static public byte[] cmdEsp32SetBlePollIntrvl = "ESP32_SET_BLEPOLLINTRVL".getBytes();
    static public byte[] cmdEsp32GetBleToi = "ESP32_GET_BLETOI".getBytes();
    static public byte[] cmdEsp32SetBleToi = "ESP32_SET_BLETOI".getBytes();
    static public byte[] cmdEsp32GetBleToiFilter = "ESP32_GET_BLETOIFILTER".getBytes();
    static public byte[] cmdEsp32SetBleToiFilter = "ESP32_SET_BLETOIFILTER".getBytes();
    static public byte[] cmdEsp32GetAdvInt = "ESP32_GET_ADVINT".getBytes();
    static public byte[] cmdEsp32SetAdvInt = "ESP32_SET_ADVINT".getBytes();
    static public byte[] cmdEsp32GetBleCheckMac = "ESP32_GET_BLECHECKMAC".getBytes();
    static public byte[] cmdEsp32SetBleCheckMac = "ESP32_SET_BLECHECKMAC".getBytes();
    static public byte[] cmdEsp32GetBleDevConto = "ESP32_GET_BLEDEVCONTO".getBytes();
    static public byte[] cmdEsp32SetBleDevConto = "ESP32_SET_BLEDEVCONTO".getBytes();
    static public byte[] cmdEsp32GetBleScanTime = "ESP32_GET_BLESCANTIME".getBytes();
    static public byte[] cmdEsp32SetBleScanTime = "ESP32_SET_BLESCANTIME".getBytes();
    static public byte[] cmdEsp32GetBleConIntMin = "ESP32_GET_BLECONINTMIN".getBytes();
    static public byte[] cmdEsp32SetBleConIntMin = "ESP32_SET_BLECONINTMIN".getBytes();
    static public byte[] cmdEsp32GetBleConIntMax = "ESP32_GET_BLECONINTMAX".getBytes();
    static public byte[] cmdEsp32SetBleConIntMax = "ESP32_SET_BLECONINTMAX".getBytes();
    static public byte[] cmdEsp32GetBleConLatency = "ESP32_GET_BLECONLATENCY".getBytes();
    static public byte[] cmdEsp32SetBleConLatency = "ESP32_SET_BLECONLATENCY".getBytes();
    static public byte[] cmdEsp32GetBleConTo = "ESP32_GET_BLECONTO".getBytes();
    static public byte[] cmdEsp32SetBleConTo = "ESP32_SET_BLECONTO".getBytes();
    static public byte[] cmdEsp32GetBleDisconnect = "ESP32_GET_BLEDISCONNECT".getBytes();
    static public byte[] cmdEsp32GetInactivityTo = "ESP32_GET_INACTIVITYTO".getBytes();
    static public byte[] cmdEsp32SetInactivityTo = "ESP32_SET_INACTIVITYTO".getBytes();
    static public byte[] cmdEsp32GetHostname = "ESP32_GET_HOSTNAME".getBytes();
    static public byte[] cmdEsp32SetHostname = "ESP32_SET_HOSTNAME".getBytes();
    static public byte[] cmdLedOn = "LED_ON".getBytes();
    static public byte[] cmdLedOff = "LED_OFF".getBytes();
    static public byte[] cmdGetIsoIfStatus = "GET_ISO_IF_STATUS".getBytes();
    static public byte[] cmdSetIsoIfStatus = "SET_ISO_IF_STATUS".getBytes();
    static public byte[] cmdGetNfcCardInterf = "GET_NFC_CARDINTERF".getBytes();
    static public byte[] cmdSetNfcCardInterf = "SET_NFC_CARDINTERF".getBytes();

    /**
     * Returns two uppercase hex digits per byte with no separator. %02X applied to a Byte formats
     * its unsigned value, so -128 becomes 80 and {0x70, 0x01} becomes 7001. Null or empty input
     * returns an empty string.
     */
    static public String bytesToHex(byte[] bytes)
    {
        String retVal = "";
        if (bytes != null && bytes.length > 0)
        {
            // A capacity of two characters per byte plus one holds the whole result, so the
            // builder never has to grow.
            StringBuilder rv = new StringBuilder((bytes.length * 2) + 1);
            for (int i = 0; i < bytes.length; i++)
            {
                try
                {
                    rv.append(String.format("%02X", bytes[i]));
                }catch (Exception e)
                {
                    // A byte that fails to format is written as XX, so the output stays exactly
                    // twice the input length.
                    rv.append("XX");
                }
            }
            retVal = rv.toString();
        }
        return retVal;
    }
}
