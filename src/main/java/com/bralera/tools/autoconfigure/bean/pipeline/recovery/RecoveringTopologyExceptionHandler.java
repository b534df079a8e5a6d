/*
 * Extends the client's forgiving handling of topology recovery failures: the default handling runs
 * first, then recovery-aware connections also get their listeners notified.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.recovery;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.TopologyRecoveryException;
import com.rabbitmq.client.impl.ForgivingExceptionHandler;
import com.rabbitmq.client.impl.recovery.RecoveryAwareAMQConnection;

@Deprecated
public class RecoveringTopologyExceptionHandler extends ForgivingExceptionHandler {

    @Override
    public void handleTopologyRecoveryException(Connection conn, Channel ch, TopologyRecoveryException exception) {
        super.handleTopologyRecoveryException(conn, ch, exception);

        // Only recovery-aware connections expose notifyListeners; any other Connection
        // implementation gets the default handling alone.
        if (conn instanceof RecoveryAwareAMQConnection) {
            ((RecoveryAwareAMQConnection) conn).notifyListeners();
        }
    }
}
