/*
 * Bundles the required publication core with publisher settings and an exchange topology, filling
 * the last two with defaults when they are absent. The builder starts from the same defaults, and
 * both routes end in the compact constructor, so an instance never holds null settings or
 * topology.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.publisher.dto;

import com.bralera.tools.autoconfigure.bean.pipeline.ExchangeTopology;
import com.bralera.tools.autoconfigure.bean.pipeline.exception.RabbitConfigException;

public record PublicationSpec(
        PublicationCore publicationCore,
        PublisherSettings publisherSettings,
        ExchangeTopology exchangeTopology
) {

    public PublicationSpec {
        if (publicationCore == null) {
            throw new RabbitConfigException("publicationCore required");
        }
        // Null is replaced rather than rejected, so builder.publisherSettings(null) still yields
        // the confirmed() preset; only the core is mandatory.
        if (publisherSettings == null) {
            publisherSettings = PublisherSettings.confirmed();
        }
        if (exchangeTopology == null) {
            exchangeTopology = ExchangeTopology.direct();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private PublicationCore publicationCore;
        /**
         * These defaults match the constructor fallbacks, so an untouched builder and an explicit
         * null argument give equal specs.
         */
        private PublisherSettings publisherSettings = PublisherSettings.confirmed();
        private ExchangeTopology exchangeTopology = ExchangeTopology.direct();

        public Builder publicationCore(PublicationCore publicationCore) {
            this.publicationCore = publicationCore;
            return this;
        }

        public Builder publisherSettings(PublisherSettings publisherSettings) {
            this.publisherSettings = publisherSettings;
            return this;
        }

        public Builder exchangeTopology(ExchangeTopology exchangeTopology) {
            this.exchangeTopology = exchangeTopology;
            return this;
        }

        public PublicationSpec build() {
            return new PublicationSpec(publicationCore, publisherSettings, exchangeTopology);
        }
    }
}
