// Stand-in for the maker's utility library: a thread that calls its registered listener again and
// again between a startup and a shutdown request.
package cattura.utils.concurrent.vos;

public interface Runner {

    void register(Listener listener);

    void unregister();

    void requestStartup();

    void requestShutdown();

    interface Listener {

        void onCycle() throws InterruptedException;

        abstract class Mixin implements Listener {
        }

        class Delegate implements Listener {

            private final Listener _parent;

            public Delegate(final Listener parent) {
                _parent = parent;
            }

            @Override
            public void onCycle() throws InterruptedException {
                _parent.onCycle();
            }
        }
    }

    /**
     * Starts one thread of the given name on startup and interrupts it on shutdown. While no
     * listener is registered, the thread waits for one.
     */
    class Atomic implements Runner {

        private final String _name;
        private final boolean _daemon;
        private Listener _listener;
        private Thread _thread;

        public Atomic(final String name, final boolean daemon) {
            _name = name;
            _daemon = daemon;
        }

        @Override
        public synchronized void register(final Listener listener) {
            _listener = listener;
            notifyAll();
        }

        @Override
        public synchronized void unregister() {
            _listener = null;
        }

        @Override
        public synchronized void requestStartup() {
            if (_thread == null) {
                _thread = new Thread(this::run, _name);
                _thread.setDaemon(_daemon);
                _thread.start();
            }
        }

        @Override
        public synchronized void requestShutdown() {
            if (_thread != null) {
                _thread.interrupt();
                _thread = null;
            }
        }

        private void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    final Listener listener;
                    synchronized (this) {
                        while (_listener == null) {
                            wait();
                        }
                        listener = _listener;
                    }
                    listener.onCycle();
                }
            } catch (final InterruptedException exception) {
                // Shut down while waiting or cycling.
            }
        }
    }
}
