/*
 * Runs a demo gateway that sends every application message back to the connection it came from.
 * main configures a context that requires application id and version 1, builds a Gateway, opens it
 * and enables it. It then spins doWork on the main thread under a backoff idle strategy until
 * readyToClose, and closes the gateway. A shutdown hook asks the gateway to close and waits for
 * the main thread, so JVM exit waits for that orderly close.
 */
package lansaren.ebit.gateway.example;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.ebit.core.message.LogonRequest;
import lansaren.ebit.gateway.Gateway;
import lansaren.ebit.gateway.GatewayContext;
import lansaren.ebit.gateway.session.Session;
import lansaren.ebit.gateway.session.SessionContext;
import lansaren.ebit.gateway.session.SessionEngine;
import lansaren.ebit.gateway.session.SessionEngineContext;
import lansaren.ebit.gateway.session.SessionStatus;

import org.agrona.concurrent.BackoffIdleStrategy;
import org.agrona.concurrent.IdleStrategy;

/**
 * Example gateway: every accepted logon gets a new session, which sends each application message
 * back as it came. Usage: EchoGateway [port], default 7001, on localhost.
 */
public class EchoGateway {

    public static class EchoEngine extends SessionEngine<EchoSession> {

        public EchoEngine(SessionEngineContext context) {
            super(context);
        }

        @Override
        protected EchoSession assignSessionForConnection(long connectionId, int remoteIp, LogonRequest logonRequest) {
            return new EchoSession(new SessionContext(this));
        }
    }

    public static class EchoSession extends Session {

        public EchoSession(SessionContext context) {
            super(context);
        }

        @Override
        protected void onAppMessage(int type, Buffer body, int offset, int length) {
            sendOrDisconnect(type, body, offset, length);
        }

        @Override
        protected void onSessionStatusUpdate(SessionStatus oldStatus, SessionStatus newStatus) {
            System.out.println("connection " + connectionId + ": " + oldStatus + " -> " + newStatus);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        GatewayContext context = new GatewayContext("ECHO");
        context.setHost("localhost");
        // The first argument, if present, is the port; a non-numeric one throws
        // NumberFormatException before anything is opened.
        context.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        context.setApplicationId(1);
        context.setApplicationVersion(1);
        context.setSessionEngineFactory(EchoEngine::new);

        Gateway gateway = new Gateway(context);
        gateway.onOpen();
        gateway.enable();
        System.out.println("Echo gateway listening on localhost:" + context.getPort());

        Thread worker = Thread.currentThread();
        // The hook runs on its own thread at JVM shutdown: it asks the gateway to close, then
        // joins the main thread so the JVM waits until onClose has run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            gateway.signalToClose();
            try {
                worker.join();
            } catch (InterruptedException ignored) {
            }
        }));

        IdleStrategy idle = new BackoffIdleStrategy();
        // The loop exits only once the close sequence has finished; each doWork count lets the
        // idle strategy back off while nothing happens.
        while (!gateway.readyToClose())
            idle.idle(gateway.doWork());
        gateway.onClose();
        System.out.println("Echo gateway closed");
    }
}
