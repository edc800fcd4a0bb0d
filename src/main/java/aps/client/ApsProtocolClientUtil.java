/*
 * Keeps one shared APS protocol client per process and uses it to build request messages and to
 * parse protobuf-format response bytes into response models. initialize must run before
 * parseResponse or toRequestMessage, because both call apsClient, which stays null until then. The
 * version that initialize records is reused to tag every parsed response.
 */
package aps.client;

import com.autonavi.aps.protocol.aps.a.ApsClient;
import com.autonavi.aps.protocol.aps.a.ApsClientFactory;
import com.autonavi.aps.protocol.aps.authority.ApsAuthority;
import com.autonavi.aps.protocol.aps.common.enums.Version;
import com.autonavi.aps.protocol.aps.request.model.a.ApsRequest;
import com.autonavi.aps.protocol.aps.request.model.message.ApsRequestMessage;
import com.autonavi.aps.protocol.aps.response.model.a.ApsResponseModel;
import com.autonavi.aps.protocol.aps.response.model.b.ApsResponse;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.FormatType;

import java.util.HashMap;

public class ApsProtocolClientUtil {

    public static final String TAG = "ApsProtocolClientUtil";

    /**
     * Volatile so a thread passing the unlocked check sees a fully built instance.
     */
    public volatile static ApsProtocolClientUtil instance;

    public static Object LOCK = new Object();

    public String version = "";

    public ApsClient apsClient;

    public static ApsProtocolClientUtil getInstance() {
        if(instance == null){
            synchronized(LOCK) {
                // Rechecked under the lock so two threads that both saw null create only one
                // instance.
                if(instance==null) {
                    instance = new ApsProtocolClientUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 解析返回值
     *
     * @param bytes 返回数据
     * @return 返回一个返回值对象
     */
    public ApsResponseModel parseResponse(byte[] bytes) {
        //  解析返回值
        ApsResponse apsResponse = new ApsResponse();
        // Uses the version recorded by the last initialize call.
        apsResponse.setVersion(Version.fromString(version));
        apsResponse.getFormat().setFormat(FormatType.PB.toString());
        apsResponse.setBody(bytes);
        return  apsClient.parse(apsResponse).getModel();
    }

    /**
     * 构建请求体
     * @param apsRequest aps请求参数
     * @return 返回请求体
     */
    public ApsRequestMessage toRequestMessage(ApsRequest apsRequest) {
        return this.apsClient.toRequestMessage(apsRequest);
    }


    public void initialize(String version) {
        // Rebuilds only when no client exists or the version differs, so repeated calls with the
        // same version reuse the client.
        if (this.apsClient == null || !this.version.equals(version)) {
            ApsAuthority apsAuthority = new ApsAuthority();
            HashMap<Version, String> verificationKeyMap = new HashMap<Version, String>();
            verificationKeyMap.put(Version.fromString(version), "YOUR_APS_VERIFICATION_KEY");

            apsAuthority.addVerificationKeys(verificationKeyMap);

            this.apsClient = ApsClientFactory.create(apsAuthority);
            this.version = version;
        }
    }

}
