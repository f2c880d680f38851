/*
 * Integration tests that start the full Spring context and drive RabbitLogstashQueueConsumer with
 * create and remove commands. Each test seeds a pipelines.yml holding one entry, then checks how
 * the file and the per-table .conf files change. Messages go either through RabbitTemplate, which
 * is asynchronous and needs polling, or straight to popup, which lets the test check the file
 * right after the call returns. The consumer's Logstash paths are redirected into a temporary
 * directory.
 */
package com.lc.ibps.logstash.client.rabbitmq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class RabbitLogstashQueueConsumerTest {

    /**
     * Messages are published here with an empty routing key.
     */
    private static final String EXCHANGE = "ibps.exchange.logstash.fanout";

    /**
     * The static directory is shared by every test in the class, so seedPipelines rewrites
     * pipelines.yml before each test.
     */
    @TempDir
    static Path dir;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RabbitLogstashQueueConsumer consumer;

    private Path pipelinesYml;

    private List<String> seeded;

    /**
     * The suppliers delay reading dir until the context resolves the properties, by which point
     * JUnit has created the temporary directory.
     */
    @DynamicPropertySource
    static void logstashSettings(DynamicPropertyRegistry registry) {
        registry.add("com.lc.db.elasticsearch.logstash.pipelines", () -> dir.resolve("pipelines.yml").toString());
        registry.add("com.lc.db.elasticsearch.logstash.pipelines-dir", () -> dir + "/pipeline/%s");
        registry.add("com.lc.db.elasticsearch.logstash.pipelines-file-template", () -> dir + "/pipeline/%s/%s");
    }

    @BeforeEach
    void seedPipelines() throws Exception {
        pipelinesYml = dir.resolve("pipelines.yml");
        // Two lines: the pipeline.id line and the path.config line for mysql/t_old.
        seeded = entry("mysql", "t_old");
        Files.write(pipelinesYml, seeded);
    }

    @Test
    void createWritesConfAndAppendsPipeline() throws Exception {
        rabbitTemplate.convertAndSend(EXCHANGE, "", message("LOGSTASHCREATE", "mysql", "t_user"));

        List<String> expected = new ArrayList<>(seeded);
        expected.addAll(entry("mysql", "t_user"));
        // The seeded two lines plus the new two give four, so index 3 is the new path.config line,
        // the last one written.
        assertEquals(expected, awaitPipelines(expected.get(3)));
        assertEquals("input { jdbc {} }", Files.readString(dir.resolve("pipeline/mysql/t_user.conf")));
    }

    @Test
    void removeCommentsPipelineOut() throws Exception {
        rabbitTemplate.convertAndSend(EXCHANGE, "", message("LOGSTASHREMOVE", "mysql", "t_old"));

        // Removal is expected to prefix both lines of the entry with "#" rather than delete them.
        List<String> expected = List.of("#" + seeded.get(0), "#" + seeded.get(1));
        assertEquals(expected, awaitPipelines(expected.get(1)));
    }

    @Test
    void createAfterRemoveUncommentsWithoutSecondEntry() throws Exception {
        // Calling popup directly runs synchronously, so the file can be read straight after
        // without polling.
        consumer.popup(message("LOGSTASHREMOVE", "mysql", "t_old"));
        consumer.popup(message("LOGSTASHCREATE", "mysql", "t_old"));

        assertEquals(seeded, Files.readAllLines(pipelinesYml));
    }

    @Test
    void createIgnoresNamesThatAreNotOnePathSegment() throws Exception {
        // Each name is a parent reference, a traversal or contains a newline, so none should touch
        // pipelines.yml or create any file.
        consumer.popup(message("LOGSTASHCREATE", "..", "t_user"));
        consumer.popup(message("LOGSTASHCREATE", "mysql", "../t_user"));
        consumer.popup(message("LOGSTASHCREATE", "mysql", "t_user\nt_other"));

        assertEquals(seeded, Files.readAllLines(pipelinesYml));
        assertFalse(Files.exists(dir.resolve("pipeline")));
        assertFalse(Files.exists(dir.resolve("t_user.conf")));
    }

    /**
     * For ("mysql", "t_user") this gives "- pipeline.id: t_user" and a quoted path ending in
     * /pipeline/mysql/t_user.conf.
     */
    private List<String> entry(String dbType, String tableName) {
        return List.of("- pipeline.id: " + tableName,
                "  path.config: \"" + dir + "/pipeline/" + dbType + "/" + tableName + ".conf\"");
    }

    /**
     * The data value is the .conf content the create test expects to find on disk.
     */
    private Map<String, Object> message(String commandType, String dbType, String tableName) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("dbType", dbType);
        variables.put("tableName", tableName);
        Map<String, Object> message = new HashMap<>();
        message.put("commandType", commandType);
        message.put("variables", variables);
        message.put("data", "input { jdbc {} }");
        return message;
    }

    // 等待消费者写出 pipelines.yml 中的最后一行，最多 10 秒
    private List<String> awaitPipelines(String lastLine) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<String> lines = Files.readAllLines(pipelinesYml);
            if (lines.contains(lastLine)) {
                return lines;
            }
            Thread.sleep(100);
        }
        // On timeout, the current lines are returned so the assertion reports the actual file
        // content.
        return Files.readAllLines(pipelinesYml);
    }

}
