/*
 * At Spring Boot startup, once the application context is ready, starts the normal, ordered and
 * batch message consumers in that order through their initializers. Each initializer call has its
 * own try block, so an exception from one is logged and the next still runs. The run method
 * returns normally even if every initializer threw an exception.
 */
package com.valsalin.framework.mq.runner;

import com.valsalin.framework.mq.initial.BatchMqConsumerInitial;
import com.valsalin.framework.mq.initial.NormalMqConsumerInitial;
import com.valsalin.framework.mq.initial.OrderMqConsumerInitial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * MqConsumerInitialRunner
 *
 */
@Component
public class MqConsumerInitialRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(MqConsumerInitialRunner.class);

    private final NormalMqConsumerInitial normalMqConsumerInitial;
    private final OrderMqConsumerInitial orderMqConsumerInitial;
    private final BatchMqConsumerInitial mqBatchConsumerInitial;

    /**
     * Constructor injection: all three initializers must exist as beans or the runner cannot be
     * created.
     */
    @Autowired
    public MqConsumerInitialRunner(NormalMqConsumerInitial normalMqConsumerInitial,
                                   OrderMqConsumerInitial orderMqConsumerInitial,
                                   BatchMqConsumerInitial mqBatchConsumerInitial) {
        this.normalMqConsumerInitial = normalMqConsumerInitial;
        this.orderMqConsumerInitial = orderMqConsumerInitial;
        this.mqBatchConsumerInitial = mqBatchConsumerInitial;
    }

    @Override
    public void run(String... args) throws Exception {
        log.info("MqConsumerInitialRunner.Start");

        try {
            //初始化默认消费队列
            this.normalMqConsumerInitial.initialMessageConsumer();
        } catch (Exception ex) {
            log.error("MqConsumerInitialRunner.defaultMqConsumerInitial.Error", ex);
        }

        try {
            //初始化顺序消费队列
            this.orderMqConsumerInitial.initialMessageConsumer();
        } catch (Exception ex) {
            log.error("MqConsumerInitialRunner.orderMqConsumerInitial.Error", ex);
        }

        try {
            //初始化批量消费队列
            this.mqBatchConsumerInitial.initialMessageConsumer();
        } catch (Exception ex) {
            log.error("MqConsumerInitialRunner.mqBatchConsumerInitial.Error", ex);
        }

        // Logged after all three attempts, whether or not any of them failed, so it does not mean
        // every consumer started.
        log.info("MqConsumerInitialRunner.Finished");
    }
}
