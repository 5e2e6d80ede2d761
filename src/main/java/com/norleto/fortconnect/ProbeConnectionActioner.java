/*
 * Drives one connection probe and reports each step as a ProbeConnectionPayload posted to a shared
 * MutableLiveData. run first posts CONNECTING and resolves the endpoint from DecodedCode to an IP.
 * It then calls TLSBridge.createConnection; native link states arrive meanwhile through the
 * handler and are mapped to the coarser probe states. The final payload carries the PEM bytes from
 * the returned TunnelIdentity on success, or nulls with isSuccess false when the bridge returns
 * null.
 */
package com.norleto.fortconnect;

import androidx.lifecycle.MutableLiveData;

import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.ProbeConnectionPayload;
import com.norleto.fortconnect.extern.ITunnelCreationStatusUpdateHandler;
import com.norleto.fortconnect.extern.NativeTunnelCreationStatusDecoratingHandler;
import com.norleto.fortconnect.extern.data.LinkState;
import com.norleto.fortconnect.extern.data.TunnelIdentity;
import com.norleto.fortconnect.network.DomainResolver;

public class ProbeConnectionActioner {

    private final MutableLiveData<ProbeConnectionPayload> resultStore;
    private final DecodedCode probeParameters;
    private final TLSBridge bridge;

    public ProbeConnectionActioner(MutableLiveData<ProbeConnectionPayload> store, DecodedCode probeParams, TLSBridge tlsBridge) {
        resultStore = store;
        probeParameters = probeParams;
        bridge = tlsBridge;
    }

    public void run() {
        doEmptyStatusUpdate(ProbeConnectionPayload.InternalProbeState.CONNECTING);
        // Intermediate updates always carry null PEMs and isSuccess false; only the final payload
        // in run can report success.
        ITunnelCreationStatusUpdateHandler tunnelCreationStatusUpdateHandler = new ITunnelCreationStatusUpdateHandler() {
            @Override
            public void onStatusChange(LinkState state) {
                ProbeConnectionPayload.InternalProbeState pstate;
                switch (state) {
                    case TICKETSENT:
                    case SELECTING_VERSION:
                    case PRIMING:
                        pstate = ProbeConnectionPayload.InternalProbeState.CONNECTING;
                        break;
                    case CHALLENGERECEIVED:
                        pstate = ProbeConnectionPayload.InternalProbeState.POW;
                        break;
                    case CHALLENGESENT:
                        pstate = ProbeConnectionPayload.InternalProbeState.PRESENTING;
                        break;
                    case X509RECEIVED:
                    case DONE:
                        pstate = ProbeConnectionPayload.InternalProbeState.DONE;
                        break;
                    // Any link state not listed above is reported as DEAD.
                    default:
                        pstate = ProbeConnectionPayload.InternalProbeState.DEAD;
                }
                doEmptyStatusUpdate(pstate);
            }
        };

        DomainResolver resolver = new DomainResolver();
        String ip = resolver.convertDomainToHost(probeParameters.endpoint);
        // An unresolvable host ends the probe with DEAD and no DONE payload.
        if (ip == null) {
            doEmptyStatusUpdate(ProbeConnectionPayload.InternalProbeState.DEAD);
            return;
        }

        // run uses the returned TunnelIdentity directly, so it does not finish until this call has
        // produced its result.
        TunnelIdentity result = bridge.createConnection(ip, probeParameters.port, probeParameters.tlsExchangeCode, new NativeTunnelCreationStatusDecoratingHandler(tunnelCreationStatusUpdateHandler));

        ProbeConnectionPayload payload;

        if (result != null) {
            payload = new ProbeConnectionPayload(
                    probeParameters,
                    ProbeConnectionPayload.InternalProbeState.DONE,
                    result.keyPEM.getBytes(),
                    result.x509PEM.getBytes(),
                    result.CAPEM.getBytes(),
                    true);
        } else {
            payload = new ProbeConnectionPayload(
                    probeParameters,
                    ProbeConnectionPayload.InternalProbeState.DONE,
                    null,
                    null,
                    null,
                    false);
        }

        // postValue may be called from any thread; if several values are posted before the main
        // thread dispatches them, observers get only the latest.
        resultStore.postValue(payload);
    }

    private void doEmptyStatusUpdate(ProbeConnectionPayload.InternalProbeState pstate) {
        ProbeConnectionPayload payload = new ProbeConnectionPayload(probeParameters, pstate, null, null, null, false);
        resultStore.postValue(payload);
    }
}
