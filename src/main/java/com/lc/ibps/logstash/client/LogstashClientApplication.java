/*
 * Starts the Spring Boot application and registers a Jackson message converter, so RabbitMQ
 * message bodies are read and written as JSON.
 */
package com.lc.ibps.logstash.client;

import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class LogstashClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(LogstashClientApplication.class, args);
    }

    // 消息体按JSON转换为Map
    @Bean
    public MessageConverter messageConverter() {
        return new Jackson2JsonMessageConverter();
    }

}
