# Agent profile of the example: the agent stand-in reads the extension's PBD and these settings.
introscope.autoprobe.directivesFile=ctg.pbd
log4j.logger.IntroscopeAgent=INFO, console

# inject the correlation GUID into COMMAREAs and channels, without waiting for a transaction trace session
introscope.agent.ctg.tracer.inject.guid=true
introscope.agent.ctg.commarea.sampling.supported=true
introscope.agent.ctg.ipic.supported=true

# the user correlation id: the first 16 bytes of the COMMAREA
introscope.agent.ctg.trantracer.corridscan.offset=0
introscope.agent.ctg.trantracer.corridscan.length=16
