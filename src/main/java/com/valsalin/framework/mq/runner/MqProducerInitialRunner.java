/*
 * At Spring Boot startup, starts the normal and then the ordered message producer through their
 * initializers, each in its own try block so a failure in the first is logged and does not prevent
 * the second.
 */
package com.valsalin.framework.mq.runner;

import com.valsalin.framework.mq.initial.NormalMqProducerInitial;
import com.valsalin.framework.mq.initial.OrderMqProducerInitial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * MqProducerInitialRunner
 *
 */
@Component
public class MqProducerInitialRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(MqProducerInitialRunner.class);

    private final NormalMqProducerInitial normalMqProducerInitial;
    private final OrderMqProducerInitial orderMqProducerInitial;

    /**
     * Both initializers are required constructor arguments, so the runner cannot be created
     * without those beans.
     */
    @Autowired
    public MqProducerInitialRunner(NormalMqProducerInitial normalMqProducerInitial, OrderMqProducerInitial orderMqProducerInitial) {
        this.normalMqProducerInitial = normalMqProducerInitial;
        this.orderMqProducerInitial = orderMqProducerInitial;
    }

    @Override
    public void run(String... args) throws Exception {
        log.info("MqProducerInitialRunner.Start");

        try {
            this.normalMqProducerInitial.initialMessageProducer();
        } catch (Exception ex) {
            log.error("MqProducerInitialRunner.defaultMqProducerInitial.Error", ex);
        }

        try {
            this.orderMqProducerInitial.initialMessageProducer();
        } catch (Exception ex) {
            log.error("MqProducerInitialRunner.defaultMqProducerInitial.Error", ex);
        }
        // Logged once both attempts have ended, even if either one threw, so it is not proof that
        // the producers started.
        log.info("MqProducerInitialRunner.Finished");
    }
}
