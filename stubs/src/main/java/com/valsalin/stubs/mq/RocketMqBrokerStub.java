// Stands in for the cloud RocketMQ instance (Aliyun ONS / Tencent TDMQ): the real RocketMQ 5.3.3 name server and
// broker, started in-process on loopback before the program's producers and consumers, with its topics created up front.
package com.valsalin.stubs.mq;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.PutMessageResult;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.apache.rocketmq.store.hook.PutMessageHook;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Name server on {@code stubs.mqnamesrv.port}, broker on {@code stubs.mqbroker.port} (it also takes port-2 and, for
 * HA, port+1); store and config in a fresh folder under {@code stubs.mqbroker.store-dir}, removed at shutdown (RocketMQ's
 * own logs: rmq.logback.xml beside the stand-ins, warnings only, in the temp folder).
 * The open-source broker knows no {@code __STARTDELIVERTIME}: a put hook copies it into the timer property, so
 * delayed sends wait on the broker's timer wheel.
 */
@Slf4j
@Component
public class RocketMqBrokerStub {

    public static final String BROKER_NAME = "valsalin-broker";

    @Value("${stubs.mqnamesrv.port}")
    private int namesrvPort;

    @Value("${stubs.mqbroker.port}")
    private int brokerPort;

    @Value("${stubs.mqbroker.store-dir}")
    private String storeDir;

    @Value("${stubs.mqbroker.topics}")
    private List<String> topics;

    private Path home;
    private NamesrvController namesrvController;
    private BrokerController brokerController;

    /** Admin client on the broker (started), used by the management stand-in too. */
    @Getter
    private DefaultMQAdminExt adminExt;

    @PostConstruct
    public void start() throws Exception {
        Files.createDirectories(Path.of(storeDir));
        home = Files.createTempDirectory(Path.of(storeDir), "run-");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setRocketmqHome(home.toString());
        namesrvConfig.setKvConfigPath(home.resolve("namesrv/kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(home.resolve("namesrv/namesrv.properties").toString());
        NettyServerConfig namesrvServerConfig = new NettyServerConfig();
        namesrvServerConfig.setBindAddress("127.0.0.1");
        namesrvServerConfig.setListenPort(namesrvPort);
        namesrvController = new NamesrvController(namesrvConfig, namesrvServerConfig);
        check(namesrvController.initialize(), "name server");
        namesrvController.start();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName(BROKER_NAME);
        brokerConfig.setBrokerClusterName("valsalin-cluster");
        brokerConfig.setNamesrvAddr(getNamesrvAddress());
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setListenPort(brokerPort);
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setTraceTopicEnable(true);
        brokerConfig.setRocketmqHome(home.toString());
        NettyServerConfig brokerServerConfig = new NettyServerConfig();
        brokerServerConfig.setBindAddress("127.0.0.1");
        brokerServerConfig.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home.resolve("store").toString());
        storeConfig.setStorePathCommitLog(home.resolve("store/commitlog").toString());
        storeConfig.setHaListenPort(brokerPort + 1);
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(30_000 * 20);
        storeConfig.setMappedFileSizeTimerLog(4 * 1024 * 1024);
        storeConfig.setTimerMaxDelaySec(24 * 3600);
        storeConfig.setMaxIndexNum(100_000);
        brokerController = new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), storeConfig);
        check(brokerController.initialize(), "broker");
        brokerController.getMessageStore().getPutMessageHookList().add(0, new StartDeliverTimeHook());
        brokerController.start();
        adminExt = new DefaultMQAdminExt("VALSALIN_STUB_ADMIN");
        adminExt.setNamesrvAddr(getNamesrvAddress());
        adminExt.setInstanceName("valsalin-stub-admin");
        adminExt.start();
        for (String topic : topics) {
            adminExt.createAndUpdateTopicConfig(getBrokerAddress(), new TopicConfig(topic, 4, 4, 6));
        }
        awaitRoutes();
        log.info("RocketMQ stand-in: name server {}, broker {}, topics {}", getNamesrvAddress(), getBrokerAddress(), topics);
    }

    /**
     * The registration made by start() can reach the name server without the broker's own topics (the trace topic
     * among them): register again until the name server routes every topic the program uses.
     */
    private void awaitRoutes() throws InterruptedException {
        List<String> needed = new java.util.ArrayList<>(topics);
        needed.add(TopicValidator.RMQ_SYS_TRACE_TOPIC);
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            brokerController.registerBrokerAll(true, false, true);
            needed.removeIf(topic -> {
                try {
                    return !adminExt.examineTopicRouteInfo(topic).getQueueDatas().isEmpty();
                } catch (Exception ex) {
                    return false;
                }
            });
            if (needed.isEmpty() || System.currentTimeMillis() > deadline) {
                break;
            }
            Thread.sleep(100);
        }
        if (!needed.isEmpty()) {
            throw new IllegalStateException("RocketMQ stand-in: no route for " + needed);
        }
    }

    public String getNamesrvAddress() {
        return "127.0.0.1:" + namesrvPort;
    }

    public String getBrokerAddress() {
        return "127.0.0.1:" + brokerPort;
    }

    @PreDestroy
    public void stop() {
        if (adminExt != null) {
            adminExt.shutdown();
        }
        if (brokerController != null) {
            brokerController.shutdown();
        }
        if (namesrvController != null) {
            namesrvController.shutdown();
        }
        if (home != null) {
            FileSystemUtils.deleteRecursively(home.toFile());
        }
    }

    private static void check(boolean initialized, String what) {
        if (!initialized) {
            throw new IllegalStateException("RocketMQ stand-in: " + what + " failed to initialize");
        }
    }

    /** Copies the cloud's deliver-at property into the broker timer's property. */
    private static class StartDeliverTimeHook implements PutMessageHook {

        @Override
        public String hookName() {
            return "valsalinStartDeliverTime";
        }

        @Override
        public PutMessageResult executeBeforePutMessage(MessageExt msg) {
            String startDeliverTime = msg.getProperty("__STARTDELIVERTIME");
            if (startDeliverTime != null && msg.getProperty(MessageConst.PROPERTY_TIMER_DELIVER_MS) == null) {
                MessageAccessor.putProperty(msg, MessageConst.PROPERTY_TIMER_DELIVER_MS, startDeliverTime);
            }
            return null;
        }
    }
}
