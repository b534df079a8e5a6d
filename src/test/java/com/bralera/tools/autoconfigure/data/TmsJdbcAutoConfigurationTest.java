/*
 * Checks that the datasource post-processing makes R2DBC and Liquibase use a database chosen at
 * run time, even though both are given placeholder URLs. The database is created over plain JDBC
 * before the tests, its name reaches the context as application.jdbc.name, and it is dropped
 * afterwards. A second test pins down how the database segment of a JDBC URL is swapped.
 */
package com.bralera.tools.autoconfigure.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.bralera.tools.autoconfigure.TestApplication;
import com.bralera.tools.autoconfigure.bean.common.uri.JdbcUriUtils;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactory;

import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import reactor.core.publisher.Mono;

/**
 * The post-processors point R2DBC and Liquibase at application.jdbc.name on the local PostgreSQL.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.mongo.MongoReactiveAutoConfiguration",
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/postgres",
        "spring.datasource.username=postgres",
        "spring.r2dbc.url=r2dbc:postgresql://placeholder/none",
        "spring.liquibase.url=jdbc:postgresql://placeholder/none",
        "spring.liquibase.change-log=classpath:db/tvip-jdbc-test.sql",
        "application.jdbc.forced=true"})
class TmsJdbcAutoConfigurationTest {

    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    // tvip_jdbc_ plus 12 lower-case hex digits from a dash-free UUID, 22 characters in all; being
    // lower case, it comes back unchanged from current_database().
    private static final String DB = "tvip_jdbc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    @Autowired
    private ConnectionFactory connectionFactory;

    @DynamicPropertySource
    static void jdbc(DynamicPropertyRegistry registry) {
        // Registered dynamically because the name is only known once the class is loaded.
        registry.add("application.jdbc.name", () -> DB);
    }

    @BeforeAll
    static void createDatabase() throws Exception {
        // Created over the admin URL, outside the Spring context, since R2DBC and Liquibase can
        // only connect to a database that already exists.
        execute("CREATE DATABASE " + DB);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // FORCE ends sessions still open on the database, such as pooled R2DBC connections, which
        // would otherwise block the drop.
        execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
    }

    @Test
    void r2dbcAndLiquibaseUseTheNamedDatabase() {
        // Opens one connection, reads the first row and closes the connection whether the query
        // succeeds or fails.
        List<String> row = Mono.usingWhen(connectionFactory.create(),
                c -> Mono.from(c.createStatement("SELECT current_database(), name FROM tvip_jdbc_item").execute())
                        .flatMap(r -> Mono.from(r.map((rw, meta) -> List.of(rw.get(0, String.class), rw.get(1, String.class))))),
                Connection::close).block();
        // The first column proves which database R2DBC reached; the second is the row the
        // Liquibase change log left in that database.
        assertThat(row).containsExactly(DB, "liquibase");
    }

    @Test
    void onlyTheDatabaseSegmentIsReplaced() {
        // The host and the currentSchema value are also postgres, yet only the path segment
        // becomes tms.
        assertThat(JdbcUriUtils.replace("jdbc:postgresql://postgres:5432/postgres?currentSchema=postgres", "tms"))
                .isEqualTo("jdbc:postgresql://postgres:5432/tms?currentSchema=postgres");
    }

    private static void execute(String sql) throws Exception {
        // Auto-commit stays at its default, which CREATE DATABASE and DROP DATABASE need because
        // PostgreSQL refuses them inside a transaction block.
        try (var connection = DriverManager.getConnection(ADMIN_URL, "postgres", null);
             var statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
