/*
 * Starts a context with the job executor enabled, then acts as the scheduler. It calls the
 * executor over xxl-rpc with the configured port and token, sends a heartbeat and a trigger for a
 * bean handler, and waits for the handler to record its parameter. A second test runs only the
 * auto-configuration, without the enabled property, and expects no executor bean.
 */
package com.allevo.starter.bus.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.NetEnum;
import com.xxl.rpc.serialize.Serializer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Port 19999 and access token secret must match the address and token of the RPC reference used in
 * the test.
 */
@SpringBootTest(properties = {"banana.job.enabled=true", "banana.job.admin-address=http://127.0.0.1:18080/xxl-job-admin",
        "banana.job.app-name=test", "banana.job.ip=127.0.0.1", "banana.job.port=19999",
        "banana.job.access-token=secret", "banana.job.log-path=target/job-log", "banana.job.log-retention-days=3"})
class JobAutoConfigurationTest {

    // Static and blocking because the handler runs on an executor thread while the test thread
    // waits for its parameter.
    static final BlockingQueue<String> EXECUTED = new LinkedBlockingQueue<>();

    // Registered under echoHandler, the name the trigger puts in executorHandler.
    @JobHandler("echoHandler")
    static class EchoHandler extends IJobHandler {
        @Override
        public ReturnT<String> execute(String param) {
            EXECUTED.add(param);
            return SUCCESS;
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @Import(EchoHandler.class)
    static class App {
    }

    @Test
    void executorAnswersTheSchedulerAndRunsTheHandler() throws Exception {
        // Uses NETTY_HTTP with Hessian, synchronous calls, a 5000 ms timeout, and the executor's
        // address and access token.
        ExecutorBiz executor = (ExecutorBiz) new XxlRpcReferenceBean(NetEnum.NETTY_HTTP,
                Serializer.SerializeEnum.HESSIAN.getSerializer(), CallType.SYNC, LoadBalance.ROUND, ExecutorBiz.class,
                null, 5000, "127.0.0.1:19999", "secret", null, null).getObject();
        assertThat(executor.beat().getCode()).isEqualTo(ReturnT.SUCCESS_CODE);

        TriggerParam trigger = new TriggerParam();
        trigger.setJobId(1);
        trigger.setExecutorHandler("echoHandler");
        trigger.setExecutorParams("hello");
        trigger.setExecutorBlockStrategy("SERIAL_EXECUTION");
        trigger.setGlueType("BEAN");
        trigger.setLogId(1);
        trigger.setLogDateTim(System.currentTimeMillis());
        // A success code only means the trigger was accepted; the handler runs asynchronously,
        // hence the wait of up to 10 seconds for its parameter.
        assertThat(executor.run(trigger).getCode()).isEqualTo(ReturnT.SUCCESS_CODE);
        assertThat(EXECUTED.poll(10, TimeUnit.SECONDS)).isEqualTo("hello");
    }

    @Test
    void noExecutorWithoutEnabled() {
        // No properties are set, so banana.job.enabled is absent.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(JobAutoConfiguration.class))
                .run(context -> assertThat(context).doesNotHaveBean(XxlJobSpringExecutor.class));
    }
}
