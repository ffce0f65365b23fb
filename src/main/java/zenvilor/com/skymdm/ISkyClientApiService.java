/*
 * Receives Binder calls for a device-management service and turns each one into a call on an
 * abstract method that a subclass of Stub implements. Stub registers itself under a fixed
 * descriptor string. Its onTransact picks a case by transaction code, checks the caller's
 * descriptor token and unpacks arguments from the incoming Parcel in a fixed order. It then calls
 * the method and writes an exception header plus any result into the reply. Many methods also
 * receive a callback binder, which is wrapped through
 * ISkyClientApiServiceCallback.Stub.asInterface before the call. Callers must write arguments with
 * the same codes, order and encodings that the switch reads.
 */
package zenvilor.com.skymdm;

import android.net.ProxyInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.data.ApnSetting;

import java.util.List;

public interface ISkyClientApiService extends IInterface {
    /**
     * Server-side base class that is both the Binder and the interface. It receives transactions
     * in the service process and forwards them to its own abstract methods, so a subclass supplies
     * only the method bodies and all parceling is done here.
     */
    public static abstract class Stub extends Binder implements ISkyClientApiService {
        public Stub(){
            // Registering this object under the descriptor lets queryLocalInterface with the same
            // string return it directly, so callers in the same process can skip parceling. The
            // same string must appear in every enforceInterface check and in the
            // INTERFACE_TRANSACTION reply.
            this.attachInterface(this,"zenvilor.com.skymdm.ISkyClientApiService");
        }
        /**
         * The Stub is itself the Binder object, so it hands out itself rather than a separate
         * remote reference.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each recognised code is handled the same way: read the arguments, invoke the method,
         * write the reply, and return true to report the code as handled. Reading more or fewer
         * values than the caller wrote leaves later reads misaligned, so changing one case's read
         * order needs the same change on the calling side.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                // Descriptor query built into Binder. It is answered without a token check because
                // the caller is asking which interface this is, and the reply holds just the
                // descriptor string with no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString("zenvilor.com.skymdm.ISkyClientApiService");
                    return true;
                case TRANSACTION_installApp:
                    // enforceInterface reads the interface token the caller wrote first and throws
                    // a SecurityException when it is not this descriptor. Every call case below
                    // starts with it, so a parcel built for another interface is rejected before
                    // any argument is read.
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0;
                    // Arguments come off the parcel strictly in write order: here the package
                    // path, then the new package name, then the callback binder. The callback
                    // binder is read last in every case that takes one.
                    _arg0 = data.readString();
                    final String _arg1;
                    _arg1 = data.readString();
                    final ISkyClientApiServiceCallback _arg2;
                    // readStrongBinder gives the caller's callback object. asInterface returns
                    // null for a null binder, returns the local object if it lives in this
                    // process, and otherwise returns a Proxy that transacts back to the caller, so
                    // implementations may receive a null callback.
                    _arg2 = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final int _result = this.installApp(_arg0, _arg1, _arg2);
                    // The exception header goes before the result because the caller reads it
                    // first with readException; writing the int first would make the caller
                    // misread it as the header.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_uninstallApp:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0U;
                    _arg0U = data.readString();
                    final ISkyClientApiServiceCallback _arg2U;
                    _arg2U = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // The int result is returned to the caller unchanged; its meaning is set
                    // entirely by the implementation.
                    final int _resultU = this.uninstallApp(_arg0U, _arg2U);
                    reply.writeNoException();
                    reply.writeInt(_resultU);
                    return true;
                case TRANSACTION_setOverrideApnsEnabled:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final boolean _arg0OA;
                    // Booleans travel as ints: 0 reads as false, and any other value, such as 1 or
                    // -1, reads as true.
                    _arg0OA = data.readInt()!=0;
                    final ISkyClientApiServiceCallback _arg1OA;
                    _arg1OA = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // setOverrideApnsEnabled returns nothing, so the reply carries only the
                    // no-exception header and no outcome value.
                    this.setOverrideApnsEnabled(_arg0OA, _arg1OA);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isOverrideApnEnabled:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0IA;
                    _arg0IA = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _resultIA = this.isOverrideApnEnabled(_arg0IA);
                    reply.writeNoException();
                    // The boolean result is sent back as 1 or 0, matching the int encoding used
                    // for boolean arguments.
                    reply.writeInt(_resultIA?1:0);
                    return true;
                case TRANSACTION_getOverrideApns:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0GA;
                    _arg0GA = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final List<ApnSetting> _resultGA=this.getOverrideApns(_arg0GA);
                    reply.writeNoException();
                    // writeTypedList writes the element count (or -1 for a null list) and then
                    // each ApnSetting with its own null flag, so the caller must read it with a
                    // matching typed-list read using ApnSetting.CREATOR.
                    reply.writeTypedList(_resultGA);
                    return true;
                case TRANSACTION_addOverrideApn:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ApnSetting _arg0_AA;
                    // A parcelable argument is preceded by an int presence flag. A caller sending
                    // an APN writes 1 and then the ApnSetting fields; a caller sending null writes
                    // only 0, which reaches addOverrideApn as a null apn. Skipping the flag on
                    // either side shifts every later read, including the callback binder.
                    if (0!=data.readInt()){
                        _arg0_AA = ApnSetting.CREATOR.createFromParcel(data);
                    }else{
                        _arg0_AA = null;
                    }
                    final ISkyClientApiServiceCallback _arg1_AA;
                    _arg1_AA = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final int _resultAA = this.addOverrideApn(_arg0_AA,_arg1_AA);
                    reply.writeNoException();
                    reply.writeInt(_resultAA);
                    return true;
                case TRANSACTION_updateOverrideApn:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_UA;
                    // The APN id is read before the presence flag of the replacement ApnSetting,
                    // so the caller must write them in that order.
                    _arg0_UA = data.readInt();
                    final ApnSetting _arg1_UA;
                    if (0!=data.readInt()){
                        _arg1_UA = ApnSetting.CREATOR.createFromParcel(data);
                    }else{
                        _arg1_UA = null;
                    }
                    final ISkyClientApiServiceCallback _arg2_UA;
                    _arg2_UA = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _resultUA = this.updateOverrideApn(_arg0_UA,_arg1_UA,_arg2_UA);
                    reply.writeNoException();
                    reply.writeInt(_resultUA?1:0);
                    return true;
                case TRANSACTION_removeOverrideApn:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_RA;
                    _arg0_RA = data.readInt();
                    final ISkyClientApiServiceCallback _arg1_RA;
                    _arg1_RA = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _resultRA = this.removeOverrideApn(_arg0_RA,_arg1_RA);
                    reply.writeNoException();
                    reply.writeInt(_resultRA?1:0);
                    return true;
                // The wire code is named setCustomApnEanbled while the method called is
                // setCustomApnApiEnabled; only the numeric code has to match the caller.
                case TRANSACTION_setCustomApnEanbled:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final boolean _arg0_CAE;
                    _arg0_CAE = data.readInt()!=0;
                    final ISkyClientApiServiceCallback _arg1_CAE;
                    _arg1_CAE = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setCustomApnApiEnabled(_arg0_CAE,_arg1_CAE);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isCustomApnEanbled:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0_ICAE;
                    _arg0_ICAE = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _resultICAE = this.isCustomApnApiEnabled(_arg0_ICAE);
                    reply.writeNoException();
                    reply.writeInt(_resultICAE?1:0);
                    return true;
                case TRANSACTION_getCurrentUser:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0_GCU;
                    _arg0_GCU = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // getCurrentUser takes no data besides the callback and returns its int
                    // straight into the reply.
                    final int _resultGCU = this.getCurrentUser(_arg0_GCU);
                    reply.writeNoException();
                    reply.writeInt(_resultGCU);
                    return true;
                case TRANSACTION_setWorkProfile:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_TSWP;
                    // The int state is read before the callback binder and is passed through
                    // without any range check.
                    _arg0_TSWP = data.readInt();
                    final ISkyClientApiServiceCallback _arg1_TSWP;
                    _arg1_TSWP = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setWorkProfile(_arg0_TSWP,_arg1_TSWP);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getWorkProfile:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0_GWP;
                    _arg0_GWP = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final int _resultGWP = this.getWorkProfile(_arg0_GWP);
                    reply.writeNoException();
                    reply.writeInt(_resultGWP);
                    return true;
                case TRANSACTION_getAppStatistic:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final List<String> _arg0_3AS;
                    // createStringArrayList reads a count followed by that many strings and
                    // returns null when the count is -1. The two longs that follow arrive in
                    // begin, end order, so swapping them on the calling side silently swaps the
                    // range.
                    _arg0_3AS=data.createStringArrayList();
                    final long _arg1_3AS;
                    _arg1_3AS=data.readLong();
                    final long _arg2_3AS;
                    _arg2_3AS=data.readLong();
                    final ISkyClientApiServiceCallback _arg3_3AS;
                    _arg3_3AS=ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // getAppStatistic is void, so the reply carries only the exception header and
                    // no statistics.
                    this.getAppStatistic(_arg0_3AS,_arg1_3AS,_arg2_3AS,_arg3_3AS);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isPackageSuspended:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0_IPS;
                    _arg0_IPS = data.readString();
                    final ISkyClientApiServiceCallback _arg1_IPS;
                    _arg1_IPS = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _result_IPS = this.isPackageSuspended(_arg0_IPS,_arg1_IPS);
                    reply.writeNoException();
                    reply.writeInt(_result_IPS?1:0);
                    return true;
                case TRANSACTION_setPackagesSuspended:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String[] _arg0_SPS;
                    // createStringArray rebuilds the package list and yields null when the caller
                    // wrote a null array; the suspend flag follows as an int.
                    _arg0_SPS = data.createStringArray();
                    final boolean _arg1_SPS;
                    _arg1_SPS = data.readInt()!=0;
                    final ISkyClientApiServiceCallback _arg2_SPS;
                    _arg2_SPS = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final String[] _result_SPS;
                    _result_SPS = this.setPackagesSuspended(_arg0_SPS,_arg1_SPS,_arg2_SPS);
                    reply.writeNoException();
                    // writeStringArray writes -1 for a null result, which the caller's
                    // createStringArray turns back into null.
                    reply.writeStringArray(_result_SPS);
                    return true;
                case TRANSACTION_setPackagesSuspended2:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String[] _arg0_SPS2;
                    _arg0_SPS2 = data.createStringArray();
                    final String[] _arg1_SPS2;
                    // The first array read is passed as suspendPackageNames and the second as
                    // unsuspendPackageNames, so their write order decides which packages end up
                    // suspended.
                    _arg1_SPS2 = data.createStringArray();
                    final ISkyClientApiServiceCallback _arg2_SPS2;
                    _arg2_SPS2 = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final String[] _result_SPS2 = this.setPackagesSuspended2(_arg0_SPS2,_arg1_SPS2,_arg2_SPS2);
                    reply.writeNoException();
                    reply.writeStringArray(_result_SPS2);

                    return true;
                case TRANSACTION_getDefaultPackagesSuspended:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0_GDPS;
                    _arg0_GDPS = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final String[] _result_GDPS = this.getDefaultPackagesSuspended(_arg0_GDPS);
                    reply.writeNoException();
                    reply.writeStringArray(_result_GDPS);

                    return true;
                case TRANSACTION_setDefaultPackagesSuspended:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0_SDPS;
                    _arg0_SDPS = data.readString();
                    final String[] _arg1_SDPS;
                    // The receiver name string precedes the package array, matching the parameter
                    // order of setDefaultPackagesSuspended.
                    _arg1_SDPS = data.createStringArray();
                    final ISkyClientApiServiceCallback _arg2_SDPS;
                    _arg2_SDPS = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setDefaultPackagesSuspended(_arg0_SDPS,_arg1_SDPS,_arg2_SDPS);
                    reply.writeNoException();

                    return true;
                case TRANSACTION_unSuspendedAllApps:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg0_USAPP;
                    _arg0_USAPP = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    // Only the callback binder is read; no package list is sent with this call.
                    this.unSuspendedAllApps(_arg0_USAPP);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addLauncherIcon:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0_aLI, _arg1_aLI;
                    final int _arg2_aLI, _arg3_aLI, _arg4_aLI, _arg5_aLI;
                    final ISkyClientApiServiceCallback _arg6_aLI;

                    // The six values are read as two strings and then four ints, mapped in order
                    // to packageName, packageNameActivity, type, screenId, cellX and cellY. A
                    // caller writing the cell coordinates before screenId would shift every int
                    // into the wrong parameter without any error.
                    _arg0_aLI = data.readString();
                    _arg1_aLI = data.readString();
                    _arg2_aLI = data.readInt();
                    _arg3_aLI = data.readInt();
                    _arg4_aLI = data.readInt();
                    _arg5_aLI = data.readInt();
                    _arg6_aLI = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());

                    this.addLauncherIcon(_arg0_aLI,_arg1_aLI,_arg2_aLI,_arg3_aLI,_arg4_aLI,_arg5_aLI,_arg6_aLI);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setRecommendedGlobalProxy:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ProxyInfo _arg0_RGP;
                    // The proxy setting uses the same presence-flag encoding as ApnSetting, so a 0
                    // flag passes null to setRecommendedGlobalProxy. Unlike most calls, no
                    // callback binder follows.
                    if (0!=data.readInt()){
                        _arg0_RGP = ProxyInfo.CREATOR.createFromParcel(data);
                    }else{
                        _arg0_RGP = null;
                    }
                    this.setRecommendedGlobalProxy(_arg0_RGP);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_restoreDefaultRecommendedGlobalProxy:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    // No arguments follow the token, so the parcel ends after enforceInterface.
                    this.restoreDefaultRecommendedGlobalProxy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getCurrentPolicy:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _resultGCP;
                    // getCurrentPolicy takes no callback. Its string, possibly null, is written
                    // with writeString, and a readString on the calling side returns null for
                    // null.
                    _resultGCP = this.getCurrentPolicy();
                    reply.writeNoException();
                    reply.writeString(_resultGCP);
                    return true;
                case TRANSACTION_getAppWhitelist:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String[] _resultGAV = this.getAppWhitelist();
                    reply.writeNoException();
                    reply.writeStringArray(_resultGAV);
                    return true;
                case TRANSACTION_getManagedPlayStoreLayout:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final ISkyClientApiServiceCallback _arg1GMPS;
                    final int _arg0GMPS;
                    // The layout int is read before the callback binder. This is the reverse of
                    // the declaration order of the two locals above, but it matches the parameter
                    // order.
                    _arg0GMPS = data.readInt();
                    _arg1GMPS = ISkyClientApiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final String[] _resultGMPS;
                    _resultGMPS = this.getManagedPlayStoreLayout(_arg0GMPS,_arg1GMPS);
                    reply.writeNoException();
                    reply.writeStringArray(_resultGMPS);
                    return true;

                case TRANSACTION_settingsGlobalGet:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0SGG,_resultSGG;
                    // The settings cases carry only strings and no callback binder. A get reads
                    // one name and writes back one string value; a put reads name then value and
                    // writes nothing but the header.
                    _arg0SGG = data.readString();
                    _resultSGG = this.settingsGlobalGet(_arg0SGG);
                    reply.writeNoException();
                    reply.writeString(_resultSGG);
                    return true;
                case TRANSACTION_settingsGlobalPut:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0SGP,_arg1SGP;
                    _arg0SGP = data.readString();
                    _arg1SGP = data.readString();
                    this.settingsGlobalPut(_arg0SGP, _arg1SGP);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_settingsSecureGet:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0SSG,_resultSSG;
                    _arg0SSG = data.readString();
                    _resultSSG = this.settingsSecureGet(_arg0SSG);
                    reply.writeNoException();
                    reply.writeString(_resultSSG);
                    return true;
                case TRANSACTION_settingsSecurePut:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0SSP,_arg1SSP;
                    _arg0SSP = data.readString();
                    _arg1SSP = data.readString();
                    this.settingsSecurePut(_arg0SSP, _arg1SSP);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_settingsSystemGet:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0SAVG,_result_SAV;
                    _arg0SAVG = data.readString();
                    _result_SAV = this.settingsSystemGet(_arg0SAVG);
                    reply.writeNoException();
                    reply.writeString(_result_SAV);
                    return true;
                case TRANSACTION_settingsSystemPut:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0SAVP,_arg1SAVP;
                    _arg0SAVP = data.readString();
                    _arg1SAVP = data.readString();
                    this.settingsSystemPut(_arg0SAVP, _arg1SAVP);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setRadioState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_SRS;
                    final boolean _arg1_SRS,_result_SRS;
                    // The radio and calling cases all start with an int slot, followed by a
                    // boolean, an int or nothing, depending on the call.
                    _arg0_SRS = data.readInt();
                    _arg1_SRS = data.readInt()!=0;
                    _result_SRS = this.setRadioState(_arg0_SRS, _arg1_SRS);
                    reply.writeNoException();
                    reply.writeInt(_result_SRS?1:0);
                    return true;
                case TRANSACTION_getRadioState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0GRS;
                    _arg0GRS = data.readInt();
                    final int _resultGRS;
                    // The radio state is sent back as a raw int, whereas setRadioState reports a
                    // boolean.
                    _resultGRS = this.getRadioState(_arg0GRS);
                    reply.writeNoException();
                    reply.writeInt(_resultGRS);
                    return true;

                case TRANSACTION_setSimDisplayName:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_SDN;
                    final String _arg1_SDN;
                    final boolean _result_SDN;

                    _arg0_SDN = data.readInt();
                    // The slot int comes first, then the display name string.
                    _arg1_SDN = data.readString();
                    _result_SDN = this.setSimDisplayName(_arg0_SDN, _arg1_SDN);
                    reply.writeNoException();
                    reply.writeInt(_result_SDN?1:0);
                    return true;
                case TRANSACTION_getSimDisplayName:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0GSDN;
                    final String _resultGSDN;
                    _arg0GSDN = data.readInt();
                    _resultGSDN = this.getSimDisplayName(_arg0GSDN);
                    reply.writeNoException();
                    reply.writeString(_resultGSDN);
                    return true;
                case TRANSACTION_set4gCallState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_4STATE;
                    final boolean _arg1_4STATE;
                    final boolean _result_4STATE;
                    _arg0_4STATE = data.readInt();
                    _arg1_4STATE = data.readInt()!=0;
                    _result_4STATE = this.set4gCallState(_arg0_4STATE, _arg1_4STATE);
                    reply.writeNoException();
                    reply.writeInt(_result_4STATE?1:0);
                    return true;
                case TRANSACTION_get4gCallState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0G4STATE, _result_G4STATE;
                    _arg0G4STATE = data.readInt();
                    _result_G4STATE = this.get4gCallState(_arg0G4STATE);
                    reply.writeNoException();
                    reply.writeInt(_result_G4STATE);
                    return true;
                case TRANSACTION_setWIFICallingState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_WFCSTATE;
                    final boolean _arg1_WFCSTATE;
                    final boolean _result_WFCSTATE;
                    _arg0_WFCSTATE = data.readInt();
                    _arg1_WFCSTATE = data.readInt()!=0;
                    _result_WFCSTATE = this.setWIFICallingState(_arg0_WFCSTATE, _arg1_WFCSTATE);
                    reply.writeNoException();
                    reply.writeInt(_result_WFCSTATE?1:0);
                    return true;
                case TRANSACTION_getWIFICallingState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0G_WFCSTATE, _result_G_WFCSTATE;
                    _arg0G_WFCSTATE = data.readInt();
                    _result_G_WFCSTATE = this.getWIFICallingState(_arg0G_WFCSTATE);
                    reply.writeNoException();
                    reply.writeInt(_result_G_WFCSTATE);
                    return true;
                case TRANSACTION_setWIFICallingMode:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_WFCMODE;
                    final boolean _result_WFCMODE;
                    final int _arg1_WFCMODE;
                    _arg0_WFCMODE = data.readInt();
                    // The Wi-Fi calling mode arrives as a plain int rather than in the boolean
                    // encoding used by setWIFICallingState.
                    _arg1_WFCMODE = data.readInt();
                    _result_WFCMODE = this.setWIFICallingMode(_arg0_WFCMODE, _arg1_WFCMODE);
                    reply.writeNoException();
                    reply.writeInt(_result_WFCMODE?1:0);
                    return true;
                case TRANSACTION_getWIFICallingMode:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0G_WFCMODE, _result_G_WFCMODE;
                    _arg0G_WFCMODE = data.readInt();
                    _result_G_WFCMODE = this.getWIFICallingMode(_arg0G_WFCMODE);
                    reply.writeNoException();
                    reply.writeInt(_result_G_WFCMODE);
                    return true;
                case TRANSACTION_setDpcPreferredApn:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0_sDPCPAPN;
                    final int _arg1_sDPCPAPN;
                    final boolean _result_sDPCPAPN;
                    _arg0_sDPCPAPN = data.readInt();
                    _arg1_sDPCPAPN = data.readInt();
                    // Both the slot and the APN id are plain ints, read in that order.
                    _result_sDPCPAPN = this.setDpcPreferredApn(_arg0_sDPCPAPN, _arg1_sDPCPAPN);
                    reply.writeNoException();
                    reply.writeInt(_result_sDPCPAPN?1:0);
                    return true;
                case TRANSACTION_getDpcPreferredApn:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final int _arg0G_DPCPAPN, _result_G_DPCPAPN;
                    _arg0G_DPCPAPN = data.readInt();
                    _result_G_DPCPAPN = this.getDpcPreferredApn(_arg0G_DPCPAPN);
                    reply.writeNoException();
                    reply.writeInt(_result_G_DPCPAPN);
                    return true;
                case TRANSACTION_setApnListState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final boolean _arg0_SAPLS;
                    // setApnListState is the only state setter here with no slot; it reads just
                    // the boolean.
                    _arg0_SAPLS = data.readInt()!=0;
                    this.setApnListState(_arg0_SAPLS);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getApnListState:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final boolean _result_GAPLS;
                    _result_GAPLS = this.getApnListState();
                    reply.writeNoException();
                    reply.writeInt(_result_GAPLS?1:0);
                    return true;

                case TRANSACTION_resetPassword:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _arg0RP, _result_RP;
                    _arg0RP = data.readString();
                    // resetPassword takes one string and returns one string through the reply;
                    // both may be null on the wire.
                    _result_RP = this.resetPassword(_arg0RP);
                    reply.writeNoException();
                    reply.writeString(_result_RP);
                    return true;
                case TRANSACTION_askChangePassword:
                    data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiService");
                    final String _result_ACP;
                    // askChangePassword reads no arguments and returns only its string.
                    _result_ACP = this.askChangePassword();
                    reply.writeNoException();
                    reply.writeString(_result_ACP);
                    return true;
            }
            // Codes without a case go to Binder.onTransact, which handles its own built-in codes
            // and returns false for the rest, so the caller sees the transaction as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Transaction codes shared with the calling side: a call sent with a code lands in the
         * case with the same value here. The values need not be contiguous or follow declaration
         * order, but each must be distinct, since the switch above rejects duplicate case labels
         * at compile time.
         */
        static final int TRANSACTION_installApp = (6);
        static final int TRANSACTION_uninstallApp = (11);

        static final int TRANSACTION_setOverrideApnsEnabled = (16);
        static final int TRANSACTION_isOverrideApnEnabled = (21);
        static final int TRANSACTION_getOverrideApns = (26);
        static final int TRANSACTION_addOverrideApn = (31);
        static final int TRANSACTION_updateOverrideApn = (36);
        static final int TRANSACTION_removeOverrideApn = (41);

        static final int TRANSACTION_setCustomApnEanbled = (46);
        static final int TRANSACTION_isCustomApnEanbled = (51);

        static final int TRANSACTION_getCurrentUser = (56);

        static final int TRANSACTION_setWorkProfile = (61);
        static final int TRANSACTION_getWorkProfile = (66);

        static final int TRANSACTION_getAppStatistic = (71);

        static final int TRANSACTION_isPackageSuspended = (76);
        static final int TRANSACTION_setPackagesSuspended = (81);
        /**
         * This code is listed among the package-suspension codes but dispatches the Play Store
         * layout call; position in this list has no effect on routing.
         */
        static final int TRANSACTION_getManagedPlayStoreLayout = (86);
        static final int TRANSACTION_setPackagesSuspended2 = (91);
        static final int TRANSACTION_getDefaultPackagesSuspended = (94);
        static final int TRANSACTION_setDefaultPackagesSuspended = (96);
        static final int TRANSACTION_unSuspendedAllApps = (101);

        static final int TRANSACTION_addLauncherIcon = (106);
        static final int TRANSACTION_setRecommendedGlobalProxy = (111);
        static final int TRANSACTION_restoreDefaultRecommendedGlobalProxy = (116);
        static final int TRANSACTION_getCurrentPolicy = (121);
        static final int TRANSACTION_getAppWhitelist = (126);

        /**
         * Each settings table has separate get and put codes that sit in different ranges, so
         * adding a new pair means choosing two unused values.
         */
        static final int TRANSACTION_settingsGlobalGet = (211);
        static final int TRANSACTION_settingsGlobalPut = (461);

        static final int TRANSACTION_settingsSecureGet = (221);
        static final int TRANSACTION_settingsSecurePut = (471);

        static final int TRANSACTION_settingsSystemGet = (231);
        static final int TRANSACTION_settingsSystemPut = (481);

        /**
         * Slot-based radio, SIM and calling codes, with each setter paired with a getter code.
         */
        static final int TRANSACTION_setRadioState = (301);
        static final int TRANSACTION_getRadioState = (311);
        static final int TRANSACTION_setSimDisplayName = (321);
        static final int TRANSACTION_getSimDisplayName = (331);
        static final int TRANSACTION_set4gCallState = (341);
        static final int TRANSACTION_get4gCallState = (351);
        static final int TRANSACTION_setWIFICallingState = (361);
        static final int TRANSACTION_getWIFICallingState = (371);
        static final int TRANSACTION_setWIFICallingMode = (381);
        static final int TRANSACTION_getWIFICallingMode = (391);
        static final int TRANSACTION_setDpcPreferredApn = (401);
        static final int TRANSACTION_getDpcPreferredApn = (411);
        static final int TRANSACTION_setApnListState = (421);
        static final int TRANSACTION_getApnListState = (431);

        static final int TRANSACTION_resetPassword = (441);
        static final int TRANSACTION_askChangePassword = (451);



    }

    /**
     * The declaration order of these methods does not matter on the wire. Only each method's
     * parameter order, which onTransact follows when reading, has to match the caller.
     */
    void addLauncherIcon(String packageName, String packageNameActivity, int type, int screenId, int cellX, int cellY, ISkyClientApiServiceCallback callback) throws RemoteException;
    /**
     * setRecommendedGlobalProxy receives null when the caller sends a 0 presence flag.
     */
    void setRecommendedGlobalProxy(ProxyInfo proxyInfo);
    void restoreDefaultRecommendedGlobalProxy();
    String getCurrentPolicy();
    String[] getAppWhitelist();
    String[] getManagedPlayStoreLayout(int layout, ISkyClientApiServiceCallback callback) throws RemoteException;

    /**
     * Each APN override method takes the callback last, matching the order in which onTransact
     * reads the binder.
     */
    void setOverrideApnsEnabled(boolean enabled, ISkyClientApiServiceCallback callback) throws RemoteException;
    boolean isOverrideApnEnabled(ISkyClientApiServiceCallback callback) throws RemoteException;
    List<ApnSetting> getOverrideApns(ISkyClientApiServiceCallback callback) throws RemoteException;
    int addOverrideApn(ApnSetting apn, ISkyClientApiServiceCallback callback) throws RemoteException;
    boolean updateOverrideApn(int apnId, ApnSetting apn, ISkyClientApiServiceCallback callback) throws RemoteException;
    boolean removeOverrideApn(int apnId, ISkyClientApiServiceCallback callback) throws RemoteException;
    void setCustomApnApiEnabled(boolean enabled, ISkyClientApiServiceCallback callback) throws RemoteException;
    boolean isCustomApnApiEnabled(ISkyClientApiServiceCallback callback) throws RemoteException;

    /**
     * getCurrentUser and getWorkProfile return ints that travel unchanged in the reply;
     * setWorkProfile receives its state with no check.
     */
    int getCurrentUser(ISkyClientApiServiceCallback callback) throws RemoteException;
    void setWorkProfile(int state, ISkyClientApiServiceCallback callback) throws RemoteException;
    int getWorkProfile(ISkyClientApiServiceCallback callback) throws RemoteException;

    /**
     * begin and end are read as longs in that order, and nothing is returned through the reply.
     */
    void getAppStatistic(List<String> packageNames, long begin, long end, ISkyClientApiServiceCallback callback) throws RemoteException;

    boolean isPackageSuspended(String packageName, ISkyClientApiServiceCallback callback) throws RemoteException;
    /**
     * Both suspension setters return a string array that is written back to the caller as is, null
     * included.
     */
    String[] setPackagesSuspended(String[] packages, boolean suspended, ISkyClientApiServiceCallback callback) throws RemoteException;
    String[] setPackagesSuspended2(String[] suspendPackageNames, String[] unsuspendPackageNames, ISkyClientApiServiceCallback callback) throws RemoteException;
    String[] getDefaultPackagesSuspended(ISkyClientApiServiceCallback callback) throws RemoteException;
    void setDefaultPackagesSuspended(String cmpReceiverName, String[] susPackageNames, ISkyClientApiServiceCallback callback) throws RemoteException;
    void unSuspendedAllApps(ISkyClientApiServiceCallback callback) throws RemoteException;


    int installApp(String packageAbsolutePath, String newPackageName, ISkyClientApiServiceCallback callback) throws RemoteException;
    int uninstallApp(String packageName, ISkyClientApiServiceCallback callback) throws RemoteException;

    /**
     * These settings methods and the slot-based ones below declare no RemoteException, so an
     * implementation cannot throw that checked exception from them.
     */
    String settingsGlobalGet(String name);
    void settingsGlobalPut(String name, String value);
    String settingsSecureGet(String name);
    void settingsSecurePut(String name, String value);
    String settingsSystemGet(String name);
    void settingsSystemPut(String name, String value);

    /**
     * slot is passed straight from the parcel with no range check in onTransact.
     */
    boolean setRadioState(int slot, boolean enabled);
    int getRadioState(int slot);
    boolean setSimDisplayName(int slot, String displayName);
    String getSimDisplayName(int slot);
    boolean set4gCallState(int slot, boolean enabled);
    int get4gCallState(int slot);
    boolean setWIFICallingState(int slot, boolean enabled);
    int getWIFICallingState(int slot);
    boolean setWIFICallingMode(int slot, int mode);
    int getWIFICallingMode(int slot);
    boolean setDpcPreferredApn(int slot, int apnId);
    int getDpcPreferredApn(int slot);
    void setApnListState(boolean enabled);
    boolean getApnListState();

    String resetPassword(String password);
    String askChangePassword();
}
