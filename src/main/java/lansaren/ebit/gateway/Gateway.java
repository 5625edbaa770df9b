/*
 * Drives a TCP transport server and a session engine together as one worker. The constructor
 * concludes the context and builds the transport. It then gives the transport's direct sender and
 * receiver to the engine factory through a session engine context and keeps both objects. onOpen
 * binds the port and opens the engine before the transport, and onClose closes them in the reverse
 * order. doWork polls the transport and then the engine on each cycle and adds up their work
 * counts, while closing, enabling, disabling and session listing are passed to the engine.
 */
package lansaren.ebit.gateway;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.ebit.gateway.session.Session;
import lansaren.ebit.gateway.session.SessionEngine;
import lansaren.ebit.gateway.session.SessionEngineContext;
import lansaren.ebit.gateway.transport.BinaryGatewayServer;

import java.io.IOException;
import java.util.List;

public class Gateway extends AbstractWorker {

    protected final String name;
    protected final GatewayContext context;
    protected final SessionEngine<?> sessionEngine;
    private final BinaryGatewayServer transportServer;
    protected GatewayStatus gatewayStatus = GatewayStatus.CREATED;

    public Gateway(GatewayContext context) {
        // conclude must run first because it fills defaults that are read just below, such as the
        // gateway control and the counter factory, and it throws if no session engine factory was
        // set.
        context.conclude();

        try {
            // The buffer sizes and the new-connection check ratio come from the context; the other
            // arguments are fixed here.
            TransportContext transportContext = new TransportContext(
                    null,
                    context.socketReceiveBufferSize,
                    context.socketSendBufferSize,
                    context.receiverBufferSize,
                    0,
                    0,
                    context.newConnectionCheckRatio,
                    true,
                    context.isSocketCheckBufferSize());

            BinaryGatewayServer binaryGatewayServer = new BinaryGatewayServer(
                    transportContext,
                    context.getGatewayName(),
                    context.getGatewayControl(),
                    context.isUnbindPortsWhenDisabled()
            );

            SessionEngineContext sessionEngineContext = new SessionEngineContext(context);
            // The engine's sender and receiver are created by the same server, so everything the
            // engine sends or receives goes through this transport.
            sessionEngineContext.setTransportSender(binaryGatewayServer.createDirectTransportSender(context.senderBufferSize));
            sessionEngineContext.setTransportReceiver(binaryGatewayServer.createDirectTransportReceiver());
            SessionEngine<?> sessionEngine = context.getSessionEngineFactory().apply(sessionEngineContext);

            this.name = context.getGatewayName();
            this.context = context;
            this.sessionEngine = sessionEngine;
            this.transportServer = binaryGatewayServer;
        } catch (IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }

    }

    public String getName() {
        return name;
    }

    public GatewayContext getContext() {
        return context;
    }

    public SessionEngine<?> getSessionEngine() {
        return sessionEngine;
    }

    public GatewayStatus getGatewayStatus() {
        return gatewayStatus;
    }

    public void onOpen() {
        // The port is bound before the engine opens, so the engine is ready before the transport
        // starts its own open.
        transportServer.bind(context.getPort(), context.getHost(), 0);
        sessionEngine.onOpen();
        transportServer.onOpen();
        this.gatewayStatus = GatewayStatus.RUNNING;
    }

    public void onClose() {
        // Closing runs in the reverse order of onOpen: the transport is closed before the engine.
        transportServer.onClose();
        sessionEngine.onClose();
        this.gatewayStatus = GatewayStatus.CLOSED;
    }

    @Override
    public int doWork() {
        // The two counts are added, so a result of 0 means neither the transport nor the engine
        // did anything on this cycle.
        int work = transportServer.doWork();
        work += sessionEngine.doWork();
        return work;
    }

    public void signalToClose() {
        sessionEngine.signalToClose();
    }

    public boolean readyToClose() {
        return sessionEngine.readyToClose();
    }

    public void enable() {
        // The engine reports refusal as false, and that becomes an IllegalStateException for the
        // caller; disable below works the same way.
        if (!sessionEngine.enable())
            throw new IllegalStateException("Can't enable gateway");
    }

    public void disable() {
        if (!sessionEngine.disable())
            throw new IllegalStateException("Can't disable gateway");
    }

    public List<? extends Session> getSessions() {
        return sessionEngine.getSessions();
    }
}
